/*
 * Enters coupon codes on CouponActivity against the hosted server and follows the balance. A user
 * starting with 10 tries three codes in turn. An unknown code keeps the screen open with an alert
 * and the balance at 10. A 50 coupon finishes the screen with a toast and gives 60 on both the
 * server and the session. The same code again gives a different alert and leaves 60. The second
 * test writes a partners.json naming this device's model and a coupon, and checks that the login
 * alone redeems it: 10 + 25 = 35.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.partner.PartnerHelper;

/** Job 16: a coupon adds to the balance once; unknown and used codes are refused. */
public class CouponTest extends HostedTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh screen for each code, types the code, submits and settles, so every call
     * starts from an empty form and the caller inspects the returned screen.
     */
    private CouponActivity enter(String code) {
        CouponActivity screen = Robolectric.buildActivity(CouponActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.coupon_number)).setText(code);
        screen.findViewById(R.id.coupon_submit).performClick();
        settle();
        return screen;
    }

    @Test
    public void couponAddsToTheBalanceOnce() {
        settle();
        server().addUser("coupon1", "pw", null, 10);
        AccountHelper.getInstance(ctx).login(ctx, "coupon1", "pw", "");
        settle();
        server().addCoupon("GIFT-COUPON1", 50);

        CouponActivity screen = enter("NO-SUCH-CODE");
        assertFalse(screen.isFinishing());
        // The refusal text is kept so it can be compared with the used-code message later.
        String refused = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals(10, server().getBalance("coupon1"), 0.001);

        screen = enter("GIFT-COUPON1");
        assertTrue(screen.isFinishing());
        assertEquals(ctx.getString(R.string.coupon_activation_success), ShadowToast.getTextOfLatestToast());
        assertEquals(60, server().getBalance("coupon1"), 0.001);
        // The session's copy of the balance must follow the server's record too.
        assertEquals(60, AccountHelper.getInstance(ctx).getSessionUser().getBalance(), 0.001);

        screen = enter("GIFT-COUPON1");
        assertFalse(screen.isFinishing());
        String used = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertFalse(used.equals(refused)); // "already used" is told apart from "no such coupon"
        assertEquals(60, server().getBalance("coupon1"), 0.001);
    }

    @Test
    public void partnerCouponIsActivatedOnLogin() throws Exception {
        settle();
        // The models list holds android.os.Build.MODEL as the test sees it, so the entry matches
        // the device the test runs on.
        String partners = "[{\"partner_name\": \"gift\", \"type\": 0, \"models\": [\"" + android.os.Build.MODEL + "\"],"
                + " \"coupon_code\": \"PARTNER-GIFT\", \"collection\": {\"id\": 501, \"name\": \"Shelf\", \"limited\": false}}]";
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "partners.json"))) {
            out.write(partners.getBytes(StandardCharsets.UTF_8));
        }
        // The file is written and PartnerHelper released before the login; that order lets the
        // login see this partner.
        PartnerHelper.release();
        server().addCoupon("PARTNER-GIFT", 25);
        server().addUser("coupon2", "pw", null, 10);

        // No coupon is typed: the login alone must spend PARTNER-GIFT, taking the balance from 10
        // to 35.
        AccountHelper.getInstance(ctx).login(ctx, "coupon2", "pw", "");
        settle();
        assertEquals(35, server().getBalance("coupon2"), 0.001);
    }
}
