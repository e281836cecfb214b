// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.operand.FunctionOperand;

/** Checks that a function call has between min and max arguments, both included. */
public class NumberOfArgumentsValidator {

    private final int min;
    private final int max;
    private final I18nHelper i18n;

    public NumberOfArgumentsValidator(int min, int max, I18nHelper i18n) {
        this.min = min;
        this.max = max;
        this.i18n = i18n;
    }

    public MessageSet validate(FunctionOperand operand) {
        MessageSet messages = new MessageSetImpl();
        int given = operand.getArgs().size();
        if (given < min || given > max) {
            messages.addErrorMessage(min == max
                    ? i18n.getText("tm.host.jql.function.arguments.exact", operand.getName(), min, given)
                    : i18n.getText("tm.host.jql.function.arguments.range", operand.getName(), min, max, given));
        }
        return messages;
    }
}
