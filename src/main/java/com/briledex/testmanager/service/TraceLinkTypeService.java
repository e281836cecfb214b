/*
 * Gives other components the full set of trace link type entities. It passes the array from
 * TraceLinkTypeDAO through unchanged and adds no filtering or caching of its own.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.dao.TraceLinkTypeDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
@Component
@Transactional
public class TraceLinkTypeService {

    private final TraceLinkTypeDAO traceLinkTypeDAO;

    @Autowired
    public TraceLinkTypeService(TraceLinkTypeDAO traceLinkTypeDAO) {
        this.traceLinkTypeDAO = traceLinkTypeDAO;
    }

    // Returns whatever array the DAO returns, in the DAO's order.
    public TraceLinkTypeEntity[] getAll() {
        return traceLinkTypeDAO.getAll();
    }
}
