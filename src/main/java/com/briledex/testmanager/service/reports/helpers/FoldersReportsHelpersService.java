/*
 * Suggests full folder paths for folders whose name matches a search term, for one folder type
 * within the resolved projects. filter builds a FolderTree from the database for the term, type
 * and project ids. It then reads back the nodes matching the term on that same tree and maps each
 * node to its full path.
 */
package com.briledex.testmanager.service.reports.helpers;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.FolderTree;
import com.briledex.testmanager.model.activeobjects.FolderEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class FoldersReportsHelpersService {

    private ProjectDAO projectDAO;
    private DatabaseAccessor databaseAccessor;

    @Autowired
    public FoldersReportsHelpersService(ProjectDAO projectDAO, DatabaseAccessor databaseAccessor) {
        this.projectDAO = projectDAO;
        this.databaseAccessor = databaseAccessor;
    }

    public List<String> filter(FolderEntity.FolderType type, String term, String projectKeysAsString) {
        List<Long> projectIds = projectDAO.getProjectIdsByKeysAsString(projectKeysAsString);

        FolderTree folderTree = new FolderTree(databaseAccessor);
        // The tree is filled by this call before getFoldersByName reads it, and both calls receive
        // the same term.
        folderTree.buildFromFolderName(term, type, projectIds);

        List<FolderTree.FolderNode> folderNodes = folderTree.getFoldersByName(term);

        // distinct drops repeated paths and keeps them in first-seen order.
        return folderNodes.stream()
                .map(FolderTree.FolderNode::getFullPath)
                .distinct()
                .collect(Collectors.toList());
    }

}
