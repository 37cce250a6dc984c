package com.ibm.replication.hw.xiv.mirroring;

/**
 * The object a mirror command applies to: a volume or a consistency group, sent as the argument
 * named by {@link #getTag()}.
 */
public abstract class MirrorScope {

    private final String name;

    protected MirrorScope(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the argument name of this kind of object
     */
    public abstract String getTag();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && name.equals(((MirrorScope) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getTag() + "=" + name;
    }
}
