/*
 * Runs the home screen: it shows a gallery of best-selling books, routes users to the shop, their
 * books or buying, and offers a special subscription purchase through the billing base class. Each
 * entry point checks mPrefsUtils.isLogged() and, when signed out, starts a login screen for a
 * result; onActivityResult matches the request code and re-runs the original action. The
 * best-seller list and the special subscription are kept in the BooksApp singleton, so the gallery
 * downloads only when no list is cached and the gift button shows only for an eligible
 * subscription. After a purchase, managePurchaseData and doAfterPurchase update the server, the
 * account and the button.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrerex.books.adapters.ShopGalleryRecycalerAdapter;
import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.models.SpecialSubscription;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.GetBestSellersTask;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.views.BooksGalleryView;

public class MainActivity extends BaseBillingActivity {

    /**
     * Item type passed to AddNewPurchaseTask with each purchase.
     */
    private static final String ITEM_TYPE = "4";

    private static final int REQ_TUTORIAL = 741;

    private static final int REQ_LOGIN = 745;

    private static final int REQ_SHOP = 321;

    private static final int REQ_SPECIAL = 4321;

    private View mBuyManui;

    private View mBtnGift;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The tutorial is skipped when accessibility is on; its result always leads to
        // onTutorialFinished.
        if (mPrefsUtils.showAppTutorial() && !BooksApp.getInstance().isAccessibilityOn()) {
            startActivityForResult(new Intent(this, TutorialActivity.class),
                    REQ_TUTORIAL);
        }
        mBuyManui = findViewById(R.id.main_button_manui);
        mBtnGift = findViewById(R.id.main_button_gift);
        SpecialSubscription sub = BooksApp.getInstance().getSpecialSubscription();
        // A null or ineligible subscription hides the gift button; doAfterPurchase hides it again
        // after buying.
        if (sub == null || !sub.isEligible()) {
            mBtnGift.setVisibility(View.GONE);
        }
        initMenu(R.drawable.footer_icast_focus);
        initGallery();
    }

    /**
     * Uses the list cached in BooksApp when present; otherwise it downloads with a
     * GetBestSellersTask and stores the result in the cache, so later screens skip the download.
     */
    private void initGallery() {
        BooksGalleryView booksGallery = findViewById(R.id.main_gallery);
        BookList bestSellers = BooksApp.getInstance().getBestSellers();
        if (bestSellers != null) {
            booksGallery.setBooks(bestSellers.mBooksList);
        } else {
            booksGallery.setOnBooksDownloadedListener(new BooksGalleryView.OnBooksDownloadedListener() {

                @Override
                public void onBookList(BookList list, Object tag) {
                    BooksApp.getInstance().setBestSellers(list);
                }
            });
            booksGallery.getBooks(new GetBestSellersTask(this, 0));
        }
        booksGallery.setOnItemClickListener(new ShopGalleryRecycalerAdapter.OnItemClickListener() {

            @Override
            public void onClick(Book book, int position) {
                Intent intent = new Intent(MainActivity.this, BookDetailsActivity.class);
                // Only the product id is passed; BookDetailsActivity gets the book from that id.
                intent.putExtra("book_id", book.mProductId);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * When signed out, FacebookActivity is opened for REQ_SHOP; it returns RESULT_OK on success,
     * and onActivityResult then opens the shop.
     */
    public void loginOnClick(View view) {
        if (mPrefsUtils.isLogged()) {
            startActivity(new Intent(this, ShopMainActivity.class).setFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
            startActivityForResult(new Intent(this, FacebookActivity.class),
                    REQ_SHOP);
        }
    }

    public void manuiOnClick(View v) {
        if (mPrefsUtils.isLogged()) {
            startActivity(new Intent(this, BuyManuiActivity.class));
        } else {
            showLoginDialog(REQ_LOGIN);
        }
    }

    public void myBooksOnClick(View view) {
        if (mPrefsUtils.isLogged()) {
            DEBUG.e("myBooksOnClick -> start activity");
            Intent intent = new Intent(this, BookListActivity.class);
            intent.putExtra("list_ype", Const.ListType.MY_BOOKS);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            showLoginDialog(REQ_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tutorial result is handled whatever its result code; for other requests RESULT_OK is
        // needed.
        if (requestCode == REQ_TUTORIAL) {
            onTutorialFinished();

        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                manuiOnClick(mBuyManui);
            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == REQ_SHOP) {
                Intent intent = new Intent(this, ShopMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else if (requestCode == REQ_SPECIAL) {
                // A successful login for the gift flow re-runs giftOnClick with a null view.
                giftOnClick(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The click listener is set on every resume, replacing the previous one, so each tap on
        // the buy button first shows the promotional popup.
        mBuyManui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                final Dialog popup = new Dialog(MainActivity.this);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = popup.getWindow().getAttributes();
                popup.setContentView(R.layout.ad_storytel);
                lp.gravity = Gravity.CENTER;
                popup.show();
                
                final ImageView closeBtn = popup.findViewById(R.id.closeBtn);
                final ImageView linkAdButton = popup
                        .findViewById(R.id.adLink);
                
                closeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        // Closing the popup continues the buy flow: signed-out users go to
                        // FacebookActivity for request 1, signed-in users go straight to
                        // manuiOnClick.
                        if (!mPrefsUtils.isLogged()) {
                            Intent intent = new Intent(MainActivity.this,
                                    FacebookActivity.class);
                            startActivityForResult(intent, 1);
                        } else {
                            manuiOnClick(mBuyManui);
                        }
                    }
                });
                
                linkAdButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        // The ad image opens an external web page with ACTION_VIEW after
                        // dismissing the popup.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storytel.com/il/he/c/switchtostorytel"));
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * fires up a dialog attached to an activity result when the tutorial is
     * finished.
     */
    private void onTutorialFinished() {
        // If sub is null, TextUtils.isEmpty(null) is true and the || stops before
        // sub.isEligible(), so no null dereference happens.
        SpecialSubscription sub = BooksApp.getInstance().getSpecialSubscription();
        if (TextUtils.isEmpty(sub != null ? sub.getProductId() : null) || !sub.isEligible()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_samsung_title)
                .setMessage(R.string.dialog_samsung_first_message)
                .setNeutralButton(R.string.dialog_close, null)
                .show();
    }

    /**
     * Signed-out users get a login dialog for REQ_SPECIAL, whose RESULT_OK calls this method again
     * with a null view.
     */
    public void giftOnClick(View view) {
        if (!mPrefsUtils.isLogged()) {
            showPurchaseLoginDialog(REQ_SPECIAL);
            return;
        }
        SpecialSubscription sub = BooksApp.getInstance().getSpecialSubscription();
        String productId = (sub != null) ? sub.getProductId() : null;
        // Same short-circuit as onTutorialFinished: a null sub gives a null productId, which ends
        // the method before isEligible is called.
        if (TextUtils.isEmpty(productId) || !sub.isEligible()) {
            return;
        }
        // An already subscribed account only sees an informational dialog and no purchase starts.
        if (AccountManager.getInstance().getAccount().isSubscribed()) {
            showIsSubscriptionAndEligibleDialog();

        } else {
            View acceptView = View.inflate(this, R.layout.dialog_samsung, null);
            final CheckBox cb = acceptView.findViewById(R.id.samsung_checkbox);
            // Tapping the message text toggles the acceptance checkbox.
            acceptView.findViewById(R.id.samsung_checkbox_msg).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_samsung_title)
                    .setView(acceptView)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.dialog_samsung_btn_positive, null)
                    .create();
            // The dialog is shown before getButton, since the button is not available earlier; the
            // listener then replaces the default one so the dialog stays open while the box is
            // unticked.
            dialog.show();
            Button doSamsung = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button's text is enlarged by 10 pixels over its current size and set
            // bold.
            doSamsung.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    doSamsung.getTextSize() + 10);
            doSamsung.setTypeface(Typeface.DEFAULT_BOLD);
            final String sku = productId;
            doSamsung.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A purchase starts only when the terms box is ticked; otherwise a toast asks
                    // for acceptance and the dialog stays open.
                    if (cb.isChecked()) {
                        dialog.dismiss();
                        purchase(sku, "subs", "0");
                    } else {
                        Toast.makeText(MainActivity.this, R.string.dialog_samsung_accept,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    private void showIsSubscriptionAndEligibleDialog() {
        // show dialog
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_samsung_title)
                .setMessage(R.string.dialog_samsung_ongoing_subscription)
                .setNeutralButton(R.string.dialog_close, null)
                .show();
    }

    @Override
    protected void managePurchaseData(PurchaseData purchaseData) {
        // Sends the purchase to the server with ITEM_TYPE and installs finishPurchase as the
        // follow-up, setting both shared fields before starting ExecuteTask.
        mTask = new AddNewPurchaseTask(this, purchaseData, ITEM_TYPE);
        mPostExecute = finishPurchase;
        new ExecuteTask().start();
    }

    @Override
    protected void doAfterPurchase() {
        // Marks the account subscribed, hides the gift button and clears eligibility so the button
        // stays hidden on later checks.
        AccountManager.getInstance().setSubscription(true);
        mBtnGift.setVisibility(View.GONE);
        BooksApp.getInstance().getSpecialSubscription().setEligible(false);
    }

    @Override
    protected int getSuccessDialogMessageId() {
        // Supplies the string resource id that BaseBillingActivity asks for through this override.
        return R.string.dialog_samsung_success_message;
    }

}
