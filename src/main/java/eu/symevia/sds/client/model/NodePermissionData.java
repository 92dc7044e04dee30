/*
 * Mutable holder of one node's id and ten independent permission flags, each set and read through
 * its own plain accessor pair. Nothing links the flags: setting mManage, for example, leaves the
 * other nine as they were, and no setter validates its input.
 */
package eu.symevia.sds.client.model;

public class NodePermissionData {

    /**
     * Stays 0 until setId is called, which is Java's default for a long field and not a checked
     * value.
     */
    private long mId;

    /**
     * Every flag starts false, so a permission that is never set explicitly reads as false from
     * its getter.
     */
    private boolean mManage;

    private boolean mReadNode;

    private boolean mCreateNode;

    private boolean mChangeNode;

    private boolean mDeleteNode;

    /**
     * The Dl and Ul share flags are separate fields; setting one never changes the other.
     */
    private boolean mManageDlShare;

    private boolean mManageUlShare;

    private boolean mReadRecycleBin;

    private boolean mRestoreRecycleBin;

    private boolean mDeleteRecycleBin;

    public long getId() {
        return mId;
    }

    /**
     * Accepts any long, including zero or negative values, without checks.
     */
    public void setId(long id) {
        mId = id;
    }

    public boolean isManage() {
        return mManage;
    }

    public void setManage(boolean manage) {
        mManage = manage;
    }

    public boolean isReadNode() {
        return mReadNode;
    }

    public void setReadNode(boolean readNode) {
        mReadNode = readNode;
    }

    public boolean isCreateNode() {
        return mCreateNode;
    }

    public void setCreateNode(boolean createNode) {
        mCreateNode = createNode;
    }

    public boolean isChangeNode() {
        return mChangeNode;
    }

    public void setChangeNode(boolean changeNode) {
        mChangeNode = changeNode;
    }

    public boolean isDeleteNode() {
        return mDeleteNode;
    }

    public void setDeleteNode(boolean deleteNode) {
        mDeleteNode = deleteNode;
    }

    public boolean isManageDlShare() {
        return mManageDlShare;
    }

    public void setManageDlShare(boolean manageDlShare) {
        mManageDlShare = manageDlShare;
    }

    public boolean isManageUlShare() {
        return mManageUlShare;
    }

    public void setManageUlShare(boolean manageUlShare) {
        mManageUlShare = manageUlShare;
    }

    public boolean isReadRecycleBin() {
        return mReadRecycleBin;
    }

    public void setReadRecycleBin(boolean readRecycleBin) {
        mReadRecycleBin = readRecycleBin;
    }

    public boolean isRestoreRecycleBin() {
        return mRestoreRecycleBin;
    }

    public void setRestoreRecycleBin(boolean restoreRecycleBin) {
        mRestoreRecycleBin = restoreRecycleBin;
    }

    public boolean isDeleteRecycleBin() {
        return mDeleteRecycleBin;
    }

    public void setDeleteRecycleBin(boolean deleteRecycleBin) {
        mDeleteRecycleBin = deleteRecycleBin;
    }
}
