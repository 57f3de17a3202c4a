package com.alsarel.tulip.Type;

import java.util.ArrayList;

/**
 * A node of the problem tree. The root has depth 0; a leaf leads to a solution by its keyword.
 * Two problems are equal when their ids are, because a node is loaded again by id when it is
 * opened.
 */
public class FAQ2Problem implements TulipType {
    public int id;
    public String title;
    public String solutionKeyword;
    public int parentId;
    public boolean isLeaf;
    public int depth;
    public ArrayList<FAQ2Problem> children = new ArrayList<>();

    public FAQ2Problem(int id, String title, String solutionKeyword, int parentId, boolean isLeaf, int depth) {
        this.id = id;
        this.title = title;
        this.solutionKeyword = solutionKeyword;
        this.parentId = parentId;
        this.isLeaf = isLeaf;
        this.depth = depth;
    }

    public boolean isRoot() {
        // Depth, not parentId, marks the root.
        return depth == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so a node reloaded by id matches the one already held in a list
        // or set.
        return o instanceof FAQ2Problem && ((FAQ2Problem) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself, which keeps hashCode consistent with equals.
        return id;
    }
}
