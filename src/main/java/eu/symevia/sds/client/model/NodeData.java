/*
 * Carries one node's values as a plain bean: each field has a setter that stores the value exactly
 * as given, with no checks, conversion or values derived from other fields. Numbers and flags
 * default to 0 and false, while strings and the permission default to null until they are set.
 */
package eu.symevia.sds.client.model;

/**
 * Mutable node record as stored in the nodes table (see DbContract.NodeEntry). Dates are the server's
 * ISO-8601 strings; the permission is set only when the row was read with its permission columns.
 */
public class NodeData
{

    private long mId;

    private String mType;

    private String mName;

    private String mExtension;

    private long mSize;

    private long mVersion;

    private int mCountChildren;

    private long mParentId;

    private String mParentPath;

    private String mHash;

    /**
     * The creation and change dates stay as the text they were set with, so comparing them needs
     * parsing first.
     */
    private String mCreatedAt;

    private String mCreatedBy;

    private String mChangedAt;

    private String mChangedBy;

    private int mClassification;

    private String mNotes;

    private boolean mEncrypted;

    private boolean mFavorite;

    /**
     * Null until setPermission is called, so callers must check it before reading rights.
     */
    private NodePermissionData mPermission;

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        mId = id;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String type)
    {
        mType = type;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getExtension()
    {
        return mExtension;
    }

    public void setExtension(String extension)
    {
        mExtension = extension;
    }

    public long getSize()
    {
        return mSize;
    }

    public void setSize(long size)
    {
        mSize = size;
    }

    public void setVersion(long version)
    {
        mVersion = version;
    }

    public void setCountChildren(int countChildren)
    {
        mCountChildren = countChildren;
    }

    public void setParentId(long parentId)
    {
        mParentId = parentId;
    }

    public String getParentPath()
    {
        return mParentPath;
    }

    public void setParentPath(String parentPath)
    {
        mParentPath = parentPath;
    }

    public void setHash(String hash)
    {
        mHash = hash;
    }

    public void setCreatedAt(String createdAt)
    {
        mCreatedAt = createdAt;
    }

    public void setCreatedBy(String createdBy)
    {
        mCreatedBy = createdBy;
    }

    public String getChangedAt()
    {
        return mChangedAt;
    }

    public void setChangedAt(String changedAt)
    {
        mChangedAt = changedAt;
    }

    public void setChangedBy(String changedBy)
    {
        mChangedBy = changedBy;
    }

    public void setClassification(int classification)
    {
        mClassification = classification;
    }

    public void setNotes(String notes)
    {
        mNotes = notes;
    }

    public void setEncrypted(boolean encrypted)
    {
        mEncrypted = encrypted;
    }

    public void setFavorite(boolean favorite)
    {
        mFavorite = favorite;
    }

    public NodePermissionData getPermission()
    {
        return mPermission;
    }

    public void setPermission(NodePermissionData permission)
    {
        mPermission = permission;
    }
}
