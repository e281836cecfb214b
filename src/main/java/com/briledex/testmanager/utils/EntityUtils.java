/*
 * Helpers for Active Objects ids: gathering ids from entities and checking whether a string is
 * purely numeric.
 */
package com.briledex.testmanager.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.Entity;

public class EntityUtils {

    public static List<Integer> extractIds(Entity[] entities){
        return new ArrayList<Integer>(){{
            for (Entity entity : entities) {
                add(entity.getID());
            }
        }};
    }

    public static boolean hasIdFormat(String idOrKey) {
        // Matches the whole string, so "42" passes while "PROJ-42" and "" fail.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(idOrKey);
        return matcher.matches();
    }

}
