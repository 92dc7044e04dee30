/*
 * Mutable holder for one room: its id, name, two version counters, parent id and path, and the
 * same ten permission flags that NodePermissionData carries, each with a plain getter and setter.
 * No setter checks its input or touches another field, so callers must keep related values such as
 * mParentId and mParentPath consistent themselves.
 */
package eu.symevia.sds.client.model;

public class RoomData
{

    // *****************************************************
    // INSTANCE MEMBERS
    // *****************************************************

    private long mId;

    /**
     * Null until setName is called, and setName accepts null or empty text.
     */
    private String mName;

    /**
     * mClientVersion and mServerVersion are stored independently; nothing here compares them or
     * keeps them in step, so any comparison happens in the caller.
     */
    private long mClientVersion;

    private long mServerVersion;

    /**
     * Defaults to 0 when never set; the class does not distinguish an unset parent from a parent
     * whose id is 0.
     */
    private long mParentId;

    /**
     * Set separately from mParentId, so a changed parent id leaves the old path in place until
     * setParentPath is also called.
     */
    private String mParentPath;

    /**
     * All ten flags default to false, so a room built without calling these setters reports every
     * permission as false.
     */
    private boolean mManage;

    private boolean mReadNode;

    private boolean mCreateNode;

    private boolean mChangeNode;

    private boolean mDeleteNode;

    /**
     * The two share flags are separate fields; setting one never changes the other.
     */
    private boolean mManageDlShare;

    private boolean mManageUlShare;

    private boolean mReadRecycleBin;

    private boolean mRestoreRecycleBin;

    private boolean mDeleteRecycleBin;

    // *****************************************************
    // INSTANCE METHODS
    // *****************************************************

    public long getId()
    {
        return mId;
    }

    /**
     * Any long is accepted; the id is not checked against zero or for duplicates across rooms.
     */
    public void setId(long id)
    {
        this.mId = id;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public long getClientVersion()
    {
        return mClientVersion;
    }

    public void setClientVersion(long clientVersion)
    {
        this.mClientVersion = clientVersion;
    }

    public long getServerVersion()
    {
        return mServerVersion;
    }

    public void setServerVersion(long serverVersion)
    {
        this.mServerVersion = serverVersion;
    }

    public long getParentId()
    {
        return mParentId;
    }

    public void setParentId(long parentId)
    {
        this.mParentId = parentId;
    }

    public String getParentPath()
    {
        return mParentPath;
    }

    public void setParentPath(String parentPath)
    {
        this.mParentPath = parentPath;
    }

    public boolean isManage()
    {
        return mManage;
    }

    public void setManage(boolean manage)
    {
        this.mManage = manage;
    }

    public boolean isReadNode()
    {
        return mReadNode;
    }

    public void setReadNode(boolean readNode)
    {
        this.mReadNode = readNode;
    }

    public boolean isCreateNode()
    {
        return mCreateNode;
    }

    public void setCreateNode(boolean createNode)
    {
        this.mCreateNode = createNode;
    }

    public boolean isChangeNode()
    {
        return mChangeNode;
    }

    public void setChangeNode(boolean changeNode)
    {
        this.mChangeNode = changeNode;
    }

    public boolean isDeleteNode()
    {
        return mDeleteNode;
    }

    public void setDeleteNode(boolean deleteNode)
    {
        this.mDeleteNode = deleteNode;
    }

    public boolean isManageDlShare()
    {
        return mManageDlShare;
    }

    public void setManageDlShare(boolean manageDlShare)
    {
        this.mManageDlShare = manageDlShare;
    }

    public boolean isManageUlShare()
    {
        return mManageUlShare;
    }

    public void setManageUlShare(boolean manageUlShare)
    {
        this.mManageUlShare = manageUlShare;
    }

    public boolean isReadRecycleBin()
    {
        return mReadRecycleBin;
    }

    public void setReadRecycleBin(boolean readRecycleBin)
    {
        this.mReadRecycleBin = readRecycleBin;
    }

    public boolean isRestoreRecycleBin()
    {
        return mRestoreRecycleBin;
    }

    public void setRestoreRecycleBin(boolean restoreRecycleBin)
    {
        this.mRestoreRecycleBin = restoreRecycleBin;
    }

    public boolean isDeleteRecycleBin()
    {
        return mDeleteRecycleBin;
    }

    public void setDeleteRecycleBin(boolean deleteRecycleBin)
    {
        this.mDeleteRecycleBin = deleteRecycleBin;
    }
}
