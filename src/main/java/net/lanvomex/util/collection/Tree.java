package net.lanvomex.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * A mutable tree: each node holds a value, a link to its parent and an ordered list of children.
 * A subtree may hang under two parents; its parent link then names the last one it was put under.
 */
public class Tree<T> {

    private T value;
    private Tree<T> parent;
    private ArrayList<Tree<T>> children = new ArrayList<Tree<T>>();

    public Tree() {
    }

    @SafeVarargs
    public Tree(T value, Tree<T>... children) {
        this.value = value;
        setChildren(children);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Tree<T> getParent() {
        return parent;
    }

    /**
     * The live list: changes to it change this node.
     */
    public ArrayList<Tree<T>> getChildren() {
        return children;
    }

    public Tree<T> child(int index) {
        return children.get(index);
    }

    /**
     * Returns the first child itself, still linked to this node, so a caller can climb back up.
     */
    public Tree<T> firstChild() {
        return children.get(0);
    }

    public void addChildren(Collection<Tree<T>> newChildren) {
        for (Tree<T> child : newChildren) {
            child.parent = this;
            children.add(child);
        }
    }

    @SafeVarargs
    public final void setChildren(Tree<T>... newChildren) {
        setChildren(Arrays.asList(newChildren));
    }

    /**
     * Replaces the children. The given list is copied first, because callers hand in the child
     * list of a node further down, which may be this node's own list or one that changes later.
     */
    public void setChildren(Collection<Tree<T>> newChildren) {
        ArrayList<Tree<T>> copy = new ArrayList<Tree<T>>(newChildren);
        children = new ArrayList<Tree<T>>();
        addChildren(copy);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isValue(T v) {
        return Objects.equals(value, v);
    }

    public boolean hasChild(T v) {
        return indexOfChild(v) >= 0;
    }

    /**
     * Index of the first child whose value equals v, or -1.
     */
    public int indexOfChild(T v) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).isValue(v)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example "&[|[a, b], c]".
     */
    @Override
    public String toString() {
        return isLeaf() ? String.valueOf(value) : value + children.toString();
    }
}
