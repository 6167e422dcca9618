/*
 * Runs a three-page intro in a ViewPager2 whose pages come from parallel title, subtitle and icon
 * arrays. A page-change callback redraws the indicator dots and relabels the button. The button
 * advances one page at a time until the last page, where it marks onboarding done in Store, opens
 * AuthActivity and finishes this screen so back does not return to it.
 */
package com.renmelor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.renmelor.app.R;
import com.renmelor.app.data.Store;

/** Three-page first-run onboarding; the last page leads to sign-in. */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * The title, subtitle and icon arrays are read by the same index, so each must have at least
     * as many entries as the chosen titles array, which sets the page count.
     */
    private static final String[] TITLES = {
            "Welcome to RenmeLor", "OTT, AI & Software", "Login with WhatsApp"
    };
    private static final String[] SUBS = {
            "The same shop you know from Telegram — premium plans, instant delivery, 24×7 support.",
            "Netflix, ChatGPT, Canva and 90+ subscriptions. Pay in-app with UPI or USDT.",
            "Sign in with WhatsApp to browse the catalog. Your wallet and orders stay on this number."
    };
    private static final String[] PLAY_SUBS = {
            "Browse digital subscriptions and software in one place.",
            "Keep your catalog, wallet, and order history together.",
            "Sign in with WhatsApp or email to continue."
    };
    private static final String[] RS_TITLES = {
            "RenmeLor Reseller", "Wholesale panel", "Login with WhatsApp"
    };
    private static final String[] RS_SUBS = {
            "Buy stock at custom rates, top up your wallet, and deliver keys to your buyers.",
            "Prices, orders, wallet and API — the same reseller dashboard as the website.",
            "Sign in with WhatsApp. Unlock custom rates after the entry top-up on the panel."
    };
    private static final int[] ICONS = {
            R.drawable.ic_play, R.drawable.ic_box, R.drawable.ic_lock
    };

    /**
     * Compares two fixed, different strings, so it always returns false and titles() and subs()
     * always give TITLES and SUBS.
     */
    private boolean reseller() {
        return "reseller".equals("customer");
    }

    private String[] titles() { return reseller() ? RS_TITLES : TITLES; }
    private String[] subs() { return reseller() ? RS_SUBS : SUBS; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_onboarding);

        ViewPager2 pager = findViewById(R.id.pager);
        LinearLayout dots = findViewById(R.id.dots);
        Button btn = findViewById(R.id.btn);

        // Read once here; the adapter, the callback and the button all use these same two arrays.
        String[] titles = titles();
        String[] subs = subs();
        pager.setAdapter(new PageAdapter(titles, subs));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int p) {
                paintDots(dots, p, titles.length);
                // The label is Get Started only on the last page, index 2 for three pages.
                btn.setText(p == titles.length - 1 ? "Get Started" : "Next");
            }
        });
        // Draws the first page's dots straight away rather than waiting for the callback.
        paintDots(dots, 0, titles.length);

        btn.setOnClickListener(v -> {
            // Before the last page a tap only moves forward, animated.
            if (pager.getCurrentItem() < titles.length - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            } else {
                // The flag is saved before moving on to sign-in.
                Store.setOnboarded();
                startActivity(new Intent(this, AuthActivity.class));
                finish();
            }
        });
    }

    /**
     * Rebuilds every dot on each call: the active dot is 22 by 8 with the on chip, the rest 8 by
     * 8. Sizes and the 4-pixel side margins are raw pixels, not dp.
     */
    private void paintDots(LinearLayout dots, int active, int n) {
        dots.removeAllViews();
        for (int i = 0; i < n; i++) {
            View v = new View(this);
            int w = i == active ? 22 : 8;
            int h = 8;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            lp.setMargins(4, 0, 4, 0);
            v.setLayoutParams(lp);
            v.setBackgroundResource(i == active ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            dots.addView(v);
        }
    }

    /**
     * Binds page i to ICONS[i], titles[i] and subs[i]; the page count is titles.length, so ICONS
     * must be at least that long or binding throws.
     */
    static class PageAdapter extends RecyclerView.Adapter<PageAdapter.VH> {
        final String[] titles, subs;
        PageAdapter(String[] titles, String[] subs) { this.titles = titles; this.subs = subs; }

        @Override public VH onCreateViewHolder(ViewGroup p, int v) {
            return new VH(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_onboard, p, false));
        }
        @Override public void onBindViewHolder(VH h, int i) {
            h.icon.setImageResource(ICONS[i]);
            h.title.setText(titles[i]);
            h.sub.setText(subs[i]);
        }
        @Override public int getItemCount() { return titles.length; }

        static class VH extends RecyclerView.ViewHolder {
            ImageView icon; TextView title, sub;
            VH(View v) {
                super(v);
                icon = v.findViewById(R.id.icon);
                title = v.findViewById(R.id.title);
                sub = v.findViewById(R.id.sub);
            }
        }
    }
}
