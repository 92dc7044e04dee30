// Stand-in for the real storage server (tests and local runs only): one node of its in-memory tree.
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A room, folder or file of the stand-in server. Tests may read the fields; change the tree through
 * StubServer's methods so that branch versions are raised.
 */
public class StubNode {
    public final long id;
    public final String type;
    public String name;
    public StubNode parent;
    public final List<StubNode> children = new ArrayList<>();
    /** Rooms only: ids of the member users, and whether the room itself is encrypted. */
    public final Set<Long> memberIds = new HashSet<>();
    public boolean encryptedRoom;
    /** Files only: stored bytes (ciphertext in encrypted rooms), their MD5 and the media token. */
    public byte[] content;
    public String hash;
    public String mediaToken;
    public Integer classification;
    public String notes;
    /** Files only: user id to the opaque FileKeyContainer JSON that user sent. */
    public final Map<Long, JsonObject> fileKeys = new HashMap<>();
    public long branchVersion;
    public String createdAt;
    public String updatedAt;
    public long createdBy;
    public long updatedBy;

    StubNode(long id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public boolean isFile() {
        return "file".equals(type);
    }

    /** True for an encrypted room and everything below it. */
    public boolean isEncrypted() {
        for (StubNode n = this; n != null; n = n.parent) {
            if (n.encryptedRoom) {
                return true;
            }
        }
        return false;
    }

    /** "/" at the top level, else "/Room/Folder/". */
    public String parentPath() {
        StringBuilder sb = new StringBuilder("/");
        for (StubNode n = parent; n != null && n.id != 0; n = n.parent) {
            sb.insert(0, "/" + n.name);
        }
        return sb.toString();
    }
}
