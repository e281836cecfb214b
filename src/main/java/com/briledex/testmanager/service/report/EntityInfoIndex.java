/*
 * Keeps an in-memory map from an integer id to a test case's name and key. addInfo must be called
 * for an id before it is looked up. getById returns null for an unknown id, while getNameById and
 * getKeyById throw NullPointerException.
 */
package com.briledex.testmanager.service.report;

import java.util.HashMap;
import java.util.Map;

public class EntityInfoIndex
{

    public class TestCaseInfo
    {
        String name;
        String key;

        TestCaseInfo(String name, String key)
        {
            this.name = name;
            this.key = key;
        }
    }

    private final Map<Integer, TestCaseInfo> index = new HashMap<>();

    public void addInfo(Integer id, String name, String key)
    {
        // Adding the same id again replaces the earlier name and key.
        index.put(id, new TestCaseInfo(name, key));
    }

    public TestCaseInfo getById(Integer id)
    {
        return index.get(id);
    }

    public String getNameById(Integer id)
    {
        return index.get(id).name;
    }

    public String getKeyById(Integer id)
    {
        return index.get(id).key;
    }
}
