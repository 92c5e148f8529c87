package com.meldaro.kids.journal.entity;

/**
 * A node that holds an indexed list of children, as shown in a tree.
 */
public interface ITreeCollection {
    int getChildCount();

    /**
     * @return index of the child, or -1 when it is not a child of this node
     */
    int getIndexOfChild(Object child);

    Object getChild(int index);
}
