// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import net.java.ao.RawEntity;
import net.java.ao.schema.Table;
import net.java.ao.schema.TableNameConverter;

/**
 * Names the plug-in's tables: the plug-in's prefix (setting
 * {@value #PREFIX_PROPERTY}, by default {@value #DEFAULT_PREFIX}) followed by the upper-underscore
 * form of the {@code @Table} value, or of the interface name without one. "TestCase" gives
 * AO_4D28DD_TEST_CASE and "BDDScript" gives AO_4D28DD_BDDSCRIPT.
 */
public class AoTableNameConverter implements TableNameConverter {

    private static final String PREFIX_PROPERTY = "tm.ao.prefix";
    private static final String DEFAULT_PREFIX = "AO_4D28DD_";

    private final String prefix = System.getProperty(PREFIX_PROPERTY, DEFAULT_PREFIX);

    @Override
    public String getName(Class<? extends RawEntity<?>> entityType) {
        Table table = entityType.getAnnotation(Table.class);
        return prefix + upperUnderscore(table != null ? table.value() : entityType.getSimpleName());
    }

    /**
     * An underscore goes before each capital that follows a small letter, then all is
     * upper-cased: "testSetId" gives TEST_SET_ID, "i18nKey" I18N_KEY, "TCParam" TCPARAM; a name
     * already in that form stays as it is.
     */
    public static String upperUnderscore(String name) {
        StringBuilder out = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
                out.append('_');
            }
            out.append(Character.toUpperCase(c));
        }
        return out.toString();
    }
}
