/*
 * Runs one group-signature scenario end to end through GroupSignManager against the test server.
 * Most calls take a result listener and are wrapped in await, while publishMember and changePIN
 * return at once. Order matters: init and newUser come first, the group is created and alice
 * published before she can sign, and the signature from one step is the input to verify and open.
 * The later checks change one input at a time (nonce, message, group, PIN), and the group is
 * deleted last.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.com.brivotia.mobile.android.managers.GroupSignManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkGroupSignTest extends SdkTestBase {

    /**
     * Message, verifier nonce and base name; the same NV and BSN must be passed to verify as to
     * sign.
     */
    private static final byte[] MSG = "transfer 10".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NV = "nonce-1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] BSN = "shop".getBytes(StandardCharsets.UTF_8);

    @Test
    public void publishedMemberSignsAndTheServerVerifiesAndOpens() throws Exception {
        // Every call to the server needs a successful init and an existing account.
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("alice").getResultID());
        GroupSignManager groups = new GroupSignManager(context);
        Result created = await(l -> groups.createGroup("team", l));
        assertEquals("000000", created.getResultID());
        // The result description of createGroup is JSON carrying the new group's id, which every
        // later call needs.
        String groupId = new JSONObject(created.getResultDesc()).getString("groupId");
        // Publishing a name that newUser never created yields RS0003; only alice is made a member.
        assertEquals("RS0003", groups.publishMember(groupId, "nobody", "1234", "").getResultID());
        assertEquals("000000", groups.publishMember(groupId, "alice", "1234", "").getResultID());

        Result signed = await(l -> groups.groupSignature(groupId, MSG, NV, BSN, "alice", "1234", l));
        assertEquals("000000", signed.getResultID());
        String signature = signed.getResultDesc();
        // Verify gets no message argument, so it checks the one carried inside the signature
        // against the same NV and BSN.
        assertEquals("000000", await(l -> groups.verifyGroupSignature(groupId, signature, NV, BSN, l)).getResultID());
        assertEquals("000000", await(l -> groups.openGroupSignature(groupId, signature, "", "", l)).getResultID());

        // Another verifier nonce, a changed message or another group does not verify.
        assertEquals("RS0104", await(l -> groups.verifyGroupSignature(groupId, signature, "nonce-2".getBytes(), BSN, l)).getResultID());
        // The signature is Base64 of a JSON object whose "m" field holds the Base64 message.
        // Swapping in "transfer 99" and re-encoding keeps the format valid while changing only the
        // signed content.
        JSONObject fields = new JSONObject(new String(Base64.decode(signature, Base64.NO_WRAP), StandardCharsets.UTF_8));
        fields.put("m", Base64.encodeToString("transfer 99".getBytes(), Base64.NO_WRAP));
        String forged = Base64.encodeToString(fields.toString().getBytes(), Base64.NO_WRAP);
        assertEquals("RS0104", await(l -> groups.verifyGroupSignature(groupId, forged, NV, BSN, l)).getResultID());
        Result other = await(l -> groups.createGroup("other", l));
        String otherId = new JSONObject(other.getResultDesc()).getString("groupId");
        // A freshly created group must reject a signature made under the first group's id.
        assertEquals("RS0104", await(l -> groups.verifyGroupSignature(otherId, signature, NV, BSN, l)).getResultID());

        // The PIN guards signing and can be changed.
        assertEquals("IE1013", await(l -> groups.groupSignature(groupId, MSG, NV, BSN, "alice", "9999", l)).getResultID());
        // changePIN returns false and keeps the PIN when the old PIN is wrong, so 1234 stays valid
        // until the next line.
        assertFalse(groups.changePIN(groupId, "alice", "9999", "4321"));
        assertTrue(groups.changePIN(groupId, "alice", "1234", "4321"));
        assertEquals("000000", await(l -> groups.groupSignature(groupId, MSG, NV, BSN, "alice", "4321", l)).getResultID());

        assertEquals("000000", await(l -> groups.deleteGroup(groupId, l)).getResultID());
        // After deletion the group id is no longer known: RS0101.
        assertEquals("RS0101", await(l -> groups.getGroupInfo(groupId, null, l)).getResultID());
    }
}
