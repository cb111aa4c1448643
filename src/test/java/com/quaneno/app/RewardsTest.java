/*
 * Covers the Earn tab's offers and the redemption screen its second offer opens. The shared setup
 * buys one coin pack with the payment service set to report success, raising the balance from 50
 * to 100. It then opens the redemption screen, so every redeem check starts from a known balance.
 * Tests cover offer routing, an offer naming an unknown class, greyed rewards the balance cannot
 * cover, the redeem prompt and its number checks, and the notification counts after a redemption.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.paytm.pgsdk.PaytmPGService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Earn tab's offers and the RedemptionZone they lead to. */
public class RewardsTest extends AppTest {

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /**
     * Same pattern as the Me tab: select earn_id, let the fragment change finish, and return
     * EarnFragment's view.
     */
    static View earnTab() {
        HomeScreen home = start(HomeScreen.class);
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.earn_id);
        idle();
        Fragment earn = home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(earn instanceof EarnFragment);
        return earn.getView();
    }

    /** A signed-in user who bought 50 PlayCoins (100 in all), then opened RedemptionZone from the Earn tab. */
    static Activity redemptionZoneWith100() {
        signUpAndIn();
        // The next payment reports success, so the purchase credits its coins.
        PaytmPGService.answerPaid(true);
        BuyCoins buy = start(BuyCoins.class);
        // Row 0 of the buy screen is the 50-coin pack, and the assert confirms the balance reached
        // 100 before going on.
        click(row(buy.getWindow().getDecorView(), 0), R.id.buyCoinsBanner);
        assertEquals(" 100", tempData("balance"));
        // Offer index 1 is the one that opens the redemption screen.
        click(row(earnTab(), 1), R.id.offerBanner);
        return follow();
    }

    @Test
    public void earnTabListsOffersThatOpenRedemptionZoneOrTheirUrl() throws Exception {
        signUpAndIn();
        View earn = earnTab();
        assertEquals(2, ((RecyclerView) earn.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The bell shows the two notifications a new user has.
        assertEquals("2", text(earn, R.id.notification_count));
        assertEquals(" 50", text(earn, R.id.balanceText));

        click(row(earn, 1), R.id.offerBanner);
        assertEquals(RedemptionZone.class.getName(), next().getComponent().getClassName());
        click(row(earn, 0), R.id.offerBanner);
        Intent tab = next();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://app.example/offers/daily-spin", tab.getDataString());

        // An intent offer naming a screen this app lacks opens nothing and does not crash.
        JSONArray offers = backend.seed().getJSONArray("offers");
        // Appends a copy of offer 1 as index 2, with an unknown activity_class. Copying through
        // toString leaves the original offer untouched.
        offers.put(new JSONObject(offers.getJSONObject(1).toString()).put("activity_class", "com.quaneno.app.Missing"));
        try {
            View missing = row(earnTab(), 2);
            shadowOf(app()).clearNextStartedActivities();
            click(missing, R.id.offerBanner);
            // Nothing is started for an unknown class, and the finally removes index 2 so other
            // tests still see two offers.
            assertNull(next());
        } finally {
            offers.remove(2);
        }
    }

    @Test
    public void redemptionZoneRedeemsWhatTheBalanceCoversAndRefusesMore() {
        Activity zone = redemptionZoneWith100();
        View root = zone.getWindow().getDecorView();
        assertEquals(" 100", text(root, R.id.balanceText));
        assertEquals(3, ((RecyclerView) zone.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Reward 0 costs 60, which the balance of 100 covers; reward 1 is beyond the balance.
        View covered = row(root, 0);
        assertEquals("Rs 50 Paytm Cash", text(covered, R.id.title));
        assertEquals("Redeem for 60", text(covered, R.id.redeemButtonText));

        View above = row(root, 1);
        // A reward the balance cannot cover gets a grey button, and tapping it only shows a toast.
        assertEquals(Color.parseColor("#cccccc"), ((ColorDrawable) above.findViewById(R.id.redeemButton).getBackground()).getColor());
        click(above, R.id.redeemButton);
        assertEquals("Insufficient PlayCoins. Purchase some!", ShadowToast.getTextOfLatestToast());
        // A greyed row holder reused for the covered reward is coloured as a covered one.
        RecyclerView list = zone.findViewById(R.id.recyclerView);
        // Row 2 is also beyond the balance, so its holder is grey. Rebinding it to reward 0 must
        // switch it to the accent colour.
        RecyclerView.ViewHolder greyed = list.findViewHolderForAdapterPosition(2);
        list.getAdapter().bindViewHolder(greyed, 0);
        assertEquals(zone.getResources().getColor(R.color.colorAccent), ((ColorDrawable) greyed.itemView.findViewById(R.id.redeemButton).getBackground()).getColor());

        click(covered, R.id.redeemButton);
        View prompt = dialog();
        // The prompt names the cost and the reward, and both number fields must agree before next
        // goes ahead.
        assertEquals("Redeeming 60 PlayCoins for Rs 50 Paytm Cash!", text(prompt, R.id.redeemDesc));
        type(prompt, R.id.paytmNo, "9876543210");
        type(prompt, R.id.paytmNo2, "9876543210");
        click(prompt, R.id.next);
        // 100 minus 60 leaves 40, shown both in tempData and on the screen. The Paytm number
        // entered is stored too.
        assertEquals(" 40", tempData("balance"));
        assertEquals(" 40", text(root, R.id.balanceText));
        assertEquals("9876543210", tempData("paytmnumber"));
        // Both bells count the notifications the user has: welcome, sign-up bonus, purchase, redemption.
        assertEquals("4", text(start(HomeScreen.class).getSupportFragmentManager().findFragmentById(R.id.main_container).getView(), R.id.notification_count));
        assertEquals("4", text(earnTab(), R.id.notification_count));
    }

    @Test
    public void redeemPromptChecksThePaytmNumberTwice() {
        View covered = row(redemptionZoneWith100().getWindow().getDecorView(), 0);
        click(covered, R.id.redeemButton);
        View prompt = dialog();
        // Both empty, ten characters with a space, and nine digits all fail the format check. Ten
        // digits that differ reach the comparison and get the mismatch message.
        String[][] pairs = {{"", ""}, {"98765 4321", "98765 4321"}, {"987654321", "987654321"}, {"9876543210", "9876543211"}};
        String invalid = "Invalid Paytm Number. Check & Retry!";
        String[] shown = {invalid, invalid, invalid, "Both Paytm Numbers do not match. Check & Retry!"};
        for (int i = 0; i < pairs.length; i++) {
            type(prompt, R.id.paytmNo, pairs[i][0]);
            type(prompt, R.id.paytmNo2, pairs[i][1]);
            click(prompt, R.id.next);
            // The first typed number labels each assertion, so a failure names its case.
            assertEquals(pairs[i][0], shown[i], text(prompt, R.id.textError));
            assertEquals(View.VISIBLE, prompt.findViewById(R.id.textError).getVisibility());
        }
        // No failed attempt spends coins, so the balance stays at 100.
        assertEquals(" 100", tempData("balance"));
    }
}
