/*
 * Robolectric tests of account handling against the mock server: UserManager creates, signs up,
 * updates, locks and deletes a user, and TokenManager fetches OTP seeds, makes OTPs, changes PINs
 * and clears data. Each test first calls init and newUser, because the managers work only after
 * the SDK has registered. Server-side records are read through server.users and compared with what
 * the SDK reports, including OTPs recomputed with CertKit.otp.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.managers.OSLoginManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Set;

import mauth.MAuthServer;
import nativelib.CertKit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkAccountTest extends SdkTestBase {

    @Test
    public void userIsCreatedFoundSignedUpUpdatedAndLocked() throws Exception {
        assertEquals("000000", init().getResultID());
        UserManager users = new UserManager(context);
        // The listener result carries JSON whose uid must match both the server's record and
        // UserManager.getUID.
        Result created = await(l -> users.newUser("alice", "Alice Li", "alice@example.com", "13800000001", 1, 1, l));
        assertEquals("000000", created.getResultID());
        // account is the server's live record, so later changes made through the SDK show up in it
        // without another lookup.
        MAuthServer.User account = server.users.get("alice");
        assertEquals("alice@example.com", account.email);
        assertEquals("13800000001", account.mobile);
        assertEquals(account.uid, new JSONObject(created.getResultDesc()).getString("uid"));
        assertEquals(account.uid, users.getUID("alice"));
        // Querying a certificate for a user the server does not know gives RS0003.
        assertEquals("RS0003", users.queryCert("bob").getResultID());
        assertEquals("000000", users.queryCert("alice").getResultID());

        // The sign code is fetched with type 2 and must be passed to signUp; a wrong code gives
        // RS0006, and after success the local profile and the cert and token flags are set.
        String code = users.getSignCode("alice", users.getUID("alice"), 2).getResultDesc();
        assertEquals("RS0006", users.signUp("alice", "wrong").getResultID());
        assertEquals("000000", await(l -> users.signUp("alice", code, l)).getResultID());
        assertEquals("Alice Li", users.getRealName("alice"));
        assertEquals("13800000001", users.getMobileNo("alice"));
        assertTrue(users.isCertUser("alice"));
        assertTrue(users.isTokenUser("alice"));
        assertTrue(users.getSignedUsers().contains("alice"));

        // The e-mail change reaches both the server record and the local copy read by getEmail.
        assertEquals("000000", users.updateUserEmail("alice", "otp", "ali@new.org").getResultID());
        assertEquals("ali@new.org", account.email);
        assertEquals("ali@new.org", users.getEmail("alice"));
        assertEquals("000000", await(l -> users.updateUserForAll("alice", "pw", "a@b.org", "Alice Wang", "13700000002", l)).getResultID());
        assertEquals("Alice Wang", account.realname);
        assertEquals("13700000002", account.mobile);

        // userstate is "0" before lockUser and "1" after it, in both the synchronous and the
        // listener form.
        assertEquals("0", new JSONObject(users.getStatusOnLine("alice").getResultDesc()).getString("userstate"));
        assertEquals("000000", await(l -> users.lockUser("alice", l)).getResultID());
        assertTrue(users.isLocked("alice"));
        assertEquals("1", new JSONObject(await(l -> users.getStatusOnLine("alice", l)).getResultDesc()).getString("userstate"));

        assertTrue(users.deleteUser("alice"));
        assertFalse(users.getSignedUsers().contains("alice"));
    }

    @Test
    public void seedsTravelUnderSm2AndDriveTheOtps() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("carol").getResultID());
        // The bind code must be registered on the server before bind; with a bound PC the seed
        // request then delivers two seeds, one for the account and one for the PC.
        server.bindCodes.put("PC-7", "271828");
        assertEquals("000000", new OSLoginManager(context).bind("carol", "Office PC", "PC-7", "271828").getResultID());
        TokenManager tokens = new TokenManager(context);

        assertEquals("000000", await(l -> tokens.requestSeed("carol", "1234", l)).getResultID());
        MAuthServer.User account = server.users.get("carol");
        MAuthServer.Pc pc = account.pcs.get(0);
        assertTrue(tokens.isSeedExist("carol"));
        assertEquals(Set.of(account.seedId, pc.seedId), tokens.getSeedIDs("carol"));
        // A fixed time in seconds makes the expected OTPs reproducible: 6 digits over 60 s with
        // challenge "c1" on the account seed, and 8 digits over 30 s with no challenge on the PC
        // seed.
        long t = 1_700_000_000L;
        assertEquals(CertKit.otp(account.seed, t, "c1", 6, 60), tokens.getOTP("carol", "1234", "GUOMI", t, "c1", 6, 60).getResultDesc());
        assertEquals(CertKit.otp(pc.seed, t, null, 8, 30),
                await(l -> tokens.getOTPWithSeed("carol", pc.seedId, "1234", "GUOMI", t, null, 8, 30, l)).getResultDesc());
        assertEquals("IE1023", await(l -> tokens.getStatusOnLine("carol", l)).getResultID());

        // updateSeed makes exactly one /otp/updateOptKey call and replaces the server's seed, and
        // later OTPs must follow the new seed.
        byte[] oldSeed = account.seed;
        assertEquals("000000", tokens.updateSeed("carol", "1234").getResultID());
        assertEquals(1, server.calls("/otp/updateOptKey").size());
        assertFalse(java.util.Arrays.equals(oldSeed, account.seed));
        assertEquals(CertKit.otp(account.seed, t, null, 6, 60), tokens.getOTP("carol", "1234", "GUOMI", t, null, 6, 60).getResultDesc());

        // After a PIN change the old PIN gives IE1010.
        assertEquals("000000", tokens.changePIN("carol", "1234", "5678").getResultID());
        assertEquals("IE1010", tokens.verifyPIN("carol", "1234").getResultID());
        // An OTP for the current time serves as the unlock code; unLockUser must clear both the
        // local and the server lock.
        String otp = await(l -> tokens.getOTP("carol", "5678", "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60, l)).getResultDesc();
        UserManager users = new UserManager(context);
        assertEquals("000000", users.lockUser("carol").getResultID());
        assertEquals("000000", users.unLockUser("carol", otp).getResultID());
        assertFalse(users.isLocked("carol"));
        assertFalse(account.locked);

        // clearTokenData also removes the PC seed, not only the account seed.
        assertTrue(tokens.clearTokenData("carol"));
        assertFalse(tokens.isSeedExistWithID("carol", pc.seedId));
    }

    @Test
    public void wrongPinsCountDownThenLockTheUser() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("dave").getResultID());
        TokenManager tokens = new TokenManager(context);
        assertEquals("000000", tokens.requestSeed("dave", "1111").getResultID());

        // Wrong PINs count down: the first gives "4" and the fourth gives "1", always with IE1010.
        for (int left = 4; left >= 1; left--) {
            Result wrong = await(l -> tokens.verifyPIN("dave", "9999", l));
            assertEquals("IE1010", wrong.getResultID());
            assertEquals(String.valueOf(left), wrong.getResultDesc());
        }
        // The fifth wrong PIN, here given to getOTP, gives IE1045 and locks the server account;
        // after that even the right PIN gives IE1045.
        assertEquals("IE1045", tokens.getOTP("dave", "9999", "GUOMI", 0, null, 6, 60).getResultID());
        assertTrue(server.users.get("dave").locked);
        assertEquals("IE1045", tokens.getOTP("dave", "1111", "GUOMI", 0, null, 6, 60).getResultID());
        // Empty name and PIN with a null listener; the test passes only if this call does not
        // throw.
        tokens.verifyPIN("", "", null);
    }
}
