/*
 * Tests wallet flows against the backend: buying PlayCoin products, adding money through the
 * gateway saved in the "tempData" preferences, and listing transactions. Each test starts from a
 * signed-in user whose balance is 50. Payments come back unpaid until answerPaid(true) is called
 * on the gateway class. The tests then compare the balance shown on screen, the copy in tempData
 * and the figure serverBalance reads from the backend.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gocashfree.cashfreesdk.CFPaymentService;
import com.instamojo.android.InstamojoPay;
import com.paytm.pgsdk.PaytmPGService;
import com.squareup.picasso.PicassoProvider;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Buying PlayCoins, adding money through the saved gateway, transactions; the billing rule. */
public class WalletTest extends AppTest {

    @Before
    public void images() {
        // Picasso takes its Context from this provider, so it must be registered under Robolectric
        // before any screen that loads images is started.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The balance the backend holds for the signed-in user. */
    static String serverBalance() throws Exception {
        HashMap<String, String> p = new HashMap<>();
        p.put("username", tempData("username"));
        p.put("token", tempData("token"));
        // police-vest.php answers with the backend summary, whose values are all strings without
        // the on-screen prefix: "50" where tempData holds " 50". An invalid-session answer has no
        // balance key, so getString would throw.
        return new JSONObject(new ServiceHandler().getData("http://backend/police-vest.php", p)).getString("balance");
    }

    static void addMoney(MyWallet wallet, String amount) {
        View tab = wallet.findViewById(R.id.amountEditText).getRootView();
        type(tab, R.id.amountEditText, amount);
        click(tab, R.id.addButton);
    }

    static MyWallet wallet(String gateway) {
        app().getSharedPreferences("tempData", 0).edit().putString("paymentGateway", gateway).commit();
        return start(MyWallet.class);
    }

    @Test
    public void buyCoinsCreditsOnlyAPaidProduct() throws Exception {
        signUpAndIn();
        BuyCoins shop = start(BuyCoins.class);
        View root = shop.findViewById(android.R.id.content);
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View first = row(root, 0);

        // With no paid answer set, the click leaves both balances at 50. Once paid, the first
        // product adds 50, giving 100.
        click(first, R.id.buyCoinsBanner);
        assertEquals(" 50", tempData("balance"));
        assertEquals("50", serverBalance());

        PaytmPGService.answerPaid(true);
        click(first, R.id.buyCoinsBanner);
        assertEquals(" 100", tempData("balance"));
        assertEquals("100", serverBalance());
    }

    @Test
    public void addMoneyFromTwentyUpdatesTheBalance() {
        signUpAndIn();
        MyWallet wallet = wallet("paytm");
        View root = wallet.findViewById(android.R.id.content);
        assertEquals(" 50", text(root, R.id.balanceText));

        // "19" and "" are both below the minimum, and the empty amount shows the minimum message.
        // 20 is the smallest accepted amount and raises 50 to 70.
        addMoney(wallet, "19");
        assertEquals(View.VISIBLE, root.findViewById(R.id.errorMessage).getVisibility());
        addMoney(wallet, "");
        assertEquals("Enter minimum Rs 20", text(root, R.id.errorMessage));

        PaytmPGService.answerPaid(true);
        addMoney(wallet, "20");
        assertEquals(View.GONE, root.findViewById(R.id.errorMessage).getVisibility());
        assertEquals(" 70", text(root, R.id.balanceText));
        assertEquals(" 70", tempData("balance"));
    }

    /** The saved gateway pays; unpaid answers credit nothing, a paid order is credited once only. */
    @Test
    public void savedGatewayCreditsOnlyPaidOrdersOnce() throws Exception {
        signUpAndIn();
        MyWallet paytm = wallet("paytm");
        // No paid answer is set for Paytm in this test, so this order stays unpaid and the balance
        // is still 50.
        addMoney(paytm, "25");
        assertEquals(" 50", text(paytm.findViewById(android.R.id.content), R.id.balanceText));

        MyWallet instamojo = wallet("instamojo");
        View root = instamojo.findViewById(android.R.id.content);
        addMoney(instamojo, "25");
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertEquals(" 50", text(root, R.id.balanceText));
        InstamojoPay.answerPaid(true);
        addMoney(instamojo, "25");
        assertEquals(" 75", text(root, R.id.balanceText));
        assertEquals(" 75", tempData("balance"));

        MyWallet cashfree = wallet("cashfree");
        root = cashfree.findViewById(android.R.id.content);
        addMoney(cashfree, "25");
        // Cashfree shows its own toast when unpaid. Its balance text carries the ₹ sign, so paying
        // 25 takes 75 to "₹ 100".
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals("75", serverBalance());
        CFPaymentService.answerPaid(true);
        addMoney(cashfree, "25");
        assertEquals("₹ 100", text(root, R.id.balanceText));
        assertEquals("₹ 100", tempData("balance"));

        // A second success callback reaches the backend, which refuses an order it has already
        // credited. Neither the server balance nor the saved one moves past 100.
        AddMoneyTab1 tab = BidTest.fragment(cashfree, AddMoneyTab1.class);
        tab.onSuccess(Collections.singletonMap("referenceId", "again"));
        idle();
        assertEquals("This order has already been credited", ShadowToast.getTextOfLatestToast());
        assertEquals("100", serverBalance());
        assertEquals("₹ 100", tempData("balance"));
    }

    /** A refused Cashfree order shows its error without paying; an unreadable check shows the failure and saves no balance. */
    @Test
    public void cashfreeShowsRefusalsAndUnreadableChecks() throws Exception {
        signUpAndIn();
        String token = tempData("token");
        // The real token is kept so it can be put back. The backend does not accept "expired", so
        // the order request fails its session check with "Invalid session".
        app().getSharedPreferences("tempData", 0).edit().putString("token", "expired").commit();
        addMoney(wallet("cashfree"), "25");
        assertEquals("Invalid session", ShadowToast.getTextOfLatestToast());

        app().getSharedPreferences("tempData", 0).edit().putString("token", token).commit();
        AddMoneyTab1 tab = BidTest.fragment(wallet("cashfree"), AddMoneyTab1.class);
        // The wallet is opened while still online. Only the payment check after onSuccess runs
        // offline.
        offline();
        tab.onSuccess(Collections.singletonMap("referenceId", "paid"));
        idle();
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(" 50", tempData("balance"));
    }

    @Test
    public void transactionsListCreditsAndDebits() {
        signUpAndIn();
        BidDetails contest = BidTest.details("1");
        click(contest.findViewById(android.R.id.content), R.id.bidButton);
        View bid = BidTest.sheet(contest, "bidNowBottomSheet");
        // A bid costs the contest's entry fee, not the bid value: the rows below expect a debit of
        // 5, not 900.
        type(bid, R.id.bidValue, "900");
        click(bid, R.id.submitBid);

        View list = start(Transactions.class).findViewById(R.id.container);
        // Rows are newest first, so the bid debit is row 0 and the sign-up credit is row 1.
        assertRows(list);

        MyWallet wallet = wallet("paytm");
        ((TabLayout) wallet.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        assertRows(wallet.findViewById(R.id.txnListRecyclerView).getRootView());
    }

    static void assertRows(View root) {
        RecyclerView rv = root.findViewById(R.id.txnListRecyclerView);
        // RecyclerView binds view holders only during layout, so it is measured and laid out at a
        // fixed 1000 by 4000 size. Without this, findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        assertEquals(2, rv.getAdapter().getItemCount());
        View debit = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("debit", text(debit, R.id.txnType));
        assertEquals("- 5", text(debit, R.id.txnAmount));
        assertEquals("Bid in Smartphone Bid #1", text(debit, R.id.txnRemark));
        View credit = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("credit", text(credit, R.id.txnType));
        assertEquals("+ 50", text(credit, R.id.txnAmount));
        assertEquals("Sign-up bonus", text(credit, R.id.txnRemark));
    }
}
