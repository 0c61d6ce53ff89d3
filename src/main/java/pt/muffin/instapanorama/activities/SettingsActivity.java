/*
 * Settings screen binding six premium-gated switches, an output format picker, a cache size
 * readout, help links and a buy-premium button to SettingsStore and BillingHelper. initViews, run
 * on each creation, wires every view to an Rx stream: a switch reads its stored value on the io
 * scheduler, passes changes through a premium filter, then saves them, while clicks open dialogs,
 * screens or the purchase flow. onStart subscribes to billing streams that show, hide and price
 * the buy button, lock or unlock the switches and thank the user after a purchase. Scrolling
 * drives the app bar elevation.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.rxkotlin.Observables;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.appbar.AppBarLayout;
import com.alrefen.shared.image.ActivityTransitionsKt;
import com.alrefen.shared.image.AnalyticsTracker;
import com.alrefen.shared.image.BillingHelper;
import com.alrefen.shared.image.BillingState;
import com.alrefen.shared.image.ImageFileUtils;
import com.alrefen.shared.image.PremiumStateKt;
import com.alrefen.shared.image.SettingsStore;
import com.alrefen.shared.image.ShareHelper;
import com.alrefen.shared.image.TransitionHelper;
import com.alrefen.shared.image.click.ViewClicksKt;
import com.alrefen.shared.toolbar.ClampKt;
import com.alrefen.shared.toolbar.ResourcesKt;
import com.alrefen.shared.toolbar.RxWidgetsKt;
import com.alrefen.shared.toolbar.ToastKt;
import com.alrefen.shared.activity.BaseThemedActivity;
import com.alrefen.shared.views.PremiumBlockView;
import com.alrefen.shared.views.SwitchPlus;
import com.alrefen.shared.views.ToolbarPlus;

import timber.log.Timber;

import pt.muffin.instapanorama.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

public final class SettingsActivity extends BaseThemedActivity {
    public static final SettingsActivity.Companion Companion = new SettingsActivity.Companion(
        (DefaultConstructorMarker)null);
    /**
     * Absolute app bar offset from the last AppBarLayout callback, so always zero or positive
     * because of Math.abs.
     */
    private int appBarOffset;
    /**
     * Last vertical scroll position of the NestedScrollView; applyAppBarElevation turns it into
     * the app bar elevation.
     */
    private int scrollY;
    /**
     * Lazily created map from view id to looked-up view, filled by _$_findCachedViewById and
     * emptied by _$_clearFindViewByIdCache.
     */
    private HashMap viewCache;
    private final int layoutId;
    private final int darkThemeId;
    private final int lightThemeId;

    /**
     * Fixes the layout and both theme styles once per instance; they reach the base activity only
     * through the three overridden getters below.
     */
    public SettingsActivity() {
        this.layoutId = R.layout.activity_settings;
        this.darkThemeId = R.style.AppThemeBlack_LightStatusBar;
        this.lightThemeId = R.style.AppThemeWhite_LightStatusBar;
    }

    @Override
    protected int getLayoutId() {
        return this.layoutId;
    }

    /**
     * Both theme variants use LightStatusBar styles; this class only supplies the ids and never
     * chooses between them itself.
     */
    @Override
    protected int getDarkThemeId() {
        return this.darkThemeId;
    }

    @Override
    protected int getLightThemeId() {
        return this.lightThemeId;
    }

    /**
     * Connects BillingHelper under the tag "SettingsActivity", which onDestroy passes back to
     * disconnect, sets up the toolbar, then binds every view. Each subscription made here is
     * handed to untilDestroy, unlike the onStart ones which go to untilStop.
     */
    @Override
    protected void initViews() {
        BillingHelper.instance.connect((Context)this, "SettingsActivity");
        this.setUpToolbar();
        // Runs on every creation: after a theme toggle recreates this screen the extra is present,
        // so the result becomes RESULT_OK with this intent; on a first open the extra is absent
        // and no result is set here.
        if (this.getIntent().getBooleanExtra("DarkModeChanged", false)) {
            this.setResult(Activity.RESULT_OK, this.getIntent());
        }
        // One SettingsStore instance is captured by every supplier and saver below, so all
        // switches read and write the same store.
        final SettingsStore settings = SettingsStore.INSTANCE;
        SwitchPlus darkThemeSwitch = (SwitchPlus)this._$_findCachedViewById(R.id.darkThemeSwitch);
        Intrinsics.checkExpressionValueIsNotNull(darkThemeSwitch, "darkThemeSwitch");
        CompoundButton darkThemeButton = (CompoundButton)darkThemeSwitch;
        // Dark theme switch: the stored value is read through DarkThemeSupplier, changes pass only
        // while premium, then are logged, saved, flagged on the intent and the screen is recreated
        // so the theme applies. Here subscribeOn wraps the whole chain, while the other switches
        // apply it only to the read.
        Disposable darkThemeDisposable = RxWidgetsKt.checkedStateWithInitial(darkThemeButton, Single.fromCallable((Callable)(new DarkThemeSupplier(settings)))).subscribeOn(Schedulers.io()).filter((Predicate)DarkThemePremiumFilter.INSTANCE).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onDarkThemeChanged((Boolean)value);
            }

            // Order matters: the setting is saved and the extra set before recreate, so the new
            // instance builds with the new theme and finds the extra in initViews.
            public final void onDarkThemeChanged(Boolean it) {
                AnalyticsTracker.INSTANCE.logThemeChanged(it.booleanValue());
                settings.setDarkMode(it.booleanValue());
                // The flag rides on the intent, which the recreated screen keeps and hands back to
                // MainActivity (request 347) so the home screen takes the new theme too.
                SettingsActivity.this.getIntent().putExtra("DarkModeChanged", true);
                SettingsActivity.this.recreate();
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(darkThemeDisposable, "darkThemeSwitch.checkedC\u2026reate()\n                }");
        this.untilDestroy(darkThemeDisposable);
        SwitchPlus swipeableNumberOfSlicesStickyOptionsSwitch = (SwitchPlus)this._$_findCachedViewById(R.id.swipeableNumberOfSlicesStickyOptionsSwitch);
        Intrinsics.checkExpressionValueIsNotNull(swipeableNumberOfSlicesStickyOptionsSwitch, "swipeableNumberOfSlicesStickyOptionsSwitch");
        CompoundButton swipeableNumberOfSlicesButton = (CompoundButton)swipeableNumberOfSlicesStickyOptionsSwitch;
        // Common switch pattern: the Supplier reads the stored flag on io, the PremiumFilter drops
        // every change while not premium, and the Saver writes whatever passes. The next four
        // switches repeat it with their own classes.
        Disposable swipeableNumberOfSlicesDisposable = RxWidgetsKt.checkedStateWithInitial(swipeableNumberOfSlicesButton, Single.fromCallable((Callable)(new SwipeableNumberOfSlicesSupplier(settings))).subscribeOn(Schedulers.io())).filter((Predicate)SwipeableNumberOfSlicesPremiumFilter.INSTANCE).subscribe((Consumer)(new SwipeableNumberOfSlicesSaver(settings)));
        Intrinsics.checkExpressionValueIsNotNull(swipeableNumberOfSlicesDisposable, "swipeableNumberOfSlicesS\u2026es = it\n                }");
        this.untilDestroy(swipeableNumberOfSlicesDisposable);
        SwitchPlus swipeableAspectRatioStickyOptionsSwitch = (SwitchPlus)this._$_findCachedViewById(R.id.swipeableAspectRatioStickyOptionsSwitch);
        Intrinsics.checkExpressionValueIsNotNull(swipeableAspectRatioStickyOptionsSwitch, "swipeableAspectRatioStickyOptionsSwitch");
        CompoundButton swipeableAspectRatioButton = (CompoundButton)swipeableAspectRatioStickyOptionsSwitch;
        Disposable swipeableAspectRatioDisposable = RxWidgetsKt.checkedStateWithInitial(swipeableAspectRatioButton, Single.fromCallable((Callable)(new SwipeableAspectRatioSupplier(settings))).subscribeOn(Schedulers.io())).filter((Predicate)SwipeableAspectRatioPremiumFilter.INSTANCE).subscribe((Consumer)(new SwipeableAspectRatioSaver(settings)));
        Intrinsics.checkExpressionValueIsNotNull(swipeableAspectRatioDisposable, "swipeableAspectRatioStic\u2026io = it\n                }");
        this.untilDestroy(swipeableAspectRatioDisposable);
        // The three no-crop switches map to separate stored flags: aspect ratio, background (the
        // color switch) and scale.
        SwitchPlus noCropAspectRatioStickyOptionsSwitch = (SwitchPlus)this._$_findCachedViewById(R.id.noCropAspectRatioStickyOptionsSwitch);
        Intrinsics.checkExpressionValueIsNotNull(noCropAspectRatioStickyOptionsSwitch, "noCropAspectRatioStickyOptionsSwitch");
        CompoundButton noCropAspectRatioButton = (CompoundButton)noCropAspectRatioStickyOptionsSwitch;
        Disposable noCropAspectRatioDisposable = RxWidgetsKt.checkedStateWithInitial(noCropAspectRatioButton, Single.fromCallable((Callable)(new NoCropAspectRatioSupplier(settings))).subscribeOn(Schedulers.io())).filter((Predicate)NoCropAspectRatioPremiumFilter.INSTANCE).subscribe((Consumer)(new NoCropAspectRatioSaver(settings)));
        Intrinsics.checkExpressionValueIsNotNull(noCropAspectRatioDisposable, "noCropAspectRatioStickyO\u2026io = it\n                }");
        this.untilDestroy(noCropAspectRatioDisposable);
        SwitchPlus noCropColorStickyOptionsSwitch = (SwitchPlus)this._$_findCachedViewById(R.id.noCropColorStickyOptionsSwitch);
        Intrinsics.checkExpressionValueIsNotNull(noCropColorStickyOptionsSwitch, "noCropColorStickyOptionsSwitch");
        CompoundButton noCropColorButton = (CompoundButton)noCropColorStickyOptionsSwitch;
        Disposable noCropColorDisposable = RxWidgetsKt.checkedStateWithInitial(noCropColorButton, Single.fromCallable((Callable)(new NoCropColorSupplier(settings))).subscribeOn(Schedulers.io())).filter((Predicate)NoCropColorPremiumFilter.INSTANCE).subscribe((Consumer)(new NoCropColorSaver(settings)));
        Intrinsics.checkExpressionValueIsNotNull(noCropColorDisposable, "noCropColorStickyOptions\u2026nd = it\n                }");
        this.untilDestroy(noCropColorDisposable);
        SwitchPlus noCropScaleStickyOptionsSwitch = (SwitchPlus)this._$_findCachedViewById(R.id.noCropScaleStickyOptionsSwitch);
        Intrinsics.checkExpressionValueIsNotNull(noCropScaleStickyOptionsSwitch, "noCropScaleStickyOptionsSwitch");
        CompoundButton noCropScaleButton = (CompoundButton)noCropScaleStickyOptionsSwitch;
        Disposable noCropScaleDisposable = RxWidgetsKt.checkedStateWithInitial(noCropScaleButton, Single.fromCallable((Callable)(new NoCropScaleSupplier(settings))).subscribeOn(Schedulers.io())).filter((Predicate)NoCropScalePremiumFilter.INSTANCE).subscribe((Consumer)(new NoCropScaleSaver(settings)));
        Intrinsics.checkExpressionValueIsNotNull(noCropScaleDisposable, "noCropScaleStickyOptions\u2026le = it\n                }");
        this.untilDestroy(noCropScaleDisposable);
        ImageView outputFormatSelectorImageView = (ImageView)this._$_findCachedViewById(R.id.outputFormatSelectorImageView);
        Intrinsics.checkExpressionValueIsNotNull(outputFormatSelectorImageView, "outputFormatSelectorImageView");
        // Each click on the output format row builds a fresh list dialog from the
        // settings_output_formats string array.
        Disposable outputFormatDisposable = ViewClicksKt.clicks$default((View)outputFormatSelectorImageView, null, 1, null).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onOutputFormatClicked((Unit)value);
            }

            public final void onOutputFormatClicked(Unit it) {
                final CharSequence[] formats = (CharSequence[])SettingsActivity.this.getResources().getStringArray(R.array.settings_output_formats);
                Intrinsics.checkExpressionValueIsNotNull((new AlertDialog.Builder((Context)SettingsActivity.this)).setTitle(R.string.settings_outputformat).setItems(formats, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index into formats, so the saved string is
                        // exactly the entry shown; tapping the second row stores formats[1].
                        String format = formats[which].toString();
                        AnalyticsTracker.INSTANCE.logOutputFormatChanged(format);
                        SettingsStore.INSTANCE.setOutputFormat(format);
                        // The label is set from the chosen string directly instead of re-reading
                        // the store, so it changes as soon as the row is tapped.
                        TextView outputFormatValueTextView = (TextView)SettingsActivity.this._$_findCachedViewById(R.id.outputFormatValueTextView);
                        // throwNpe raises a NullPointerException if the label view cannot be found
                        // in the layout.
                        if(outputFormatValueTextView == null) {
                            Intrinsics.throwNpe();
                        }

                        outputFormatValueTextView.setText((CharSequence)format);
                    }
                })).show(), "AlertDialog.Builder(this\u2026    }\n            .show()");
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(outputFormatDisposable, "outputFormatSelectorImag\u2026      }\n                }");
        this.untilDestroy(outputFormatDisposable);
        // Initial label text: the stored format is read on io and delivered on the main thread,
        // where textConsumer writes it into the label.
        Single outputFormatState = Single.fromCallable((Callable)OutputFormatSupplier.INSTANCE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        TextView outputFormatValueTextView = (TextView)this._$_findCachedViewById(R.id.outputFormatValueTextView);
        Intrinsics.checkExpressionValueIsNotNull(outputFormatValueTextView, "outputFormatValueTextView");
        Disposable outputFormatValueDisposable = outputFormatState.subscribe(RxWidgetsKt.textConsumer(outputFormatValueTextView));
        Intrinsics.checkExpressionValueIsNotNull(outputFormatValueDisposable, "Single.fromCallable { PC\u2026rmatValueTextView.text())");
        this.untilDestroy(outputFormatValueDisposable);
        ImageView freeUpSpaceSelectorImageView = (ImageView)this._$_findCachedViewById(R.id.freeUpSpaceSelectorImageView);
        Intrinsics.checkExpressionValueIsNotNull(freeUpSpaceSelectorImageView, "freeUpSpaceSelectorImageView");
        Disposable freeUpSpaceDisposable = ViewClicksKt.clicks$default((View)freeUpSpaceSelectorImageView, null, 1, null).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onFreeUpSpaceClicked((Unit)value);
            }

            public final void onFreeUpSpaceClicked(Unit it) {
                // Starts the cleanup screen with request code 49; onActivityResult matches the
                // same code to recount the cache size.
                FreeUpSpaceActivity.Companion.launch((Activity)SettingsActivity.this, 49);
                ActivityTransitionsKt.fadeIn(SettingsActivity.this, false, 1, null);
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(freeUpSpaceDisposable, "freeUpSpaceSelectorImage\u2026ivity()\n                }");
        this.untilDestroy(freeUpSpaceDisposable);
        // Fills the cache size label now; it is recounted later only when the cleanup screen
        // returns RESULT_OK.
        this.refreshFreeUpSpaceValue();
        ImageView privacyPolicySelectorImageView = (ImageView)this._$_findCachedViewById(R.id.privacyPolicySelectorImageView);
        Intrinsics.checkExpressionValueIsNotNull(privacyPolicySelectorImageView, "privacyPolicySelectorImageView");
        Disposable privacyPolicyDisposable = ViewClicksKt.clicks$default((View)privacyPolicySelectorImageView, null, 1, null).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onPrivacyPolicyClicked((Unit)value);
            }

            public final void onPrivacyPolicyClicked(Unit it) {
                // The privacy policy row only opens the developer site through ShareHelper; unlike
                // the format and About rows nothing is logged.
                ShareHelper.INSTANCE.openDeveloperSite((Context)SettingsActivity.this);
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(privacyPolicyDisposable, "privacyPolicySelectorIma\u2026tivity)\n                }");
        this.untilDestroy(privacyPolicyDisposable);
        ImageView aboutSelectorImageView = (ImageView)this._$_findCachedViewById(R.id.aboutSelectorImageView);
        Intrinsics.checkExpressionValueIsNotNull(aboutSelectorImageView, "aboutSelectorImageView");
        // flatMapCompletable turns each About click into the Completable from showEmojiToast; the
        // click is logged before that Completable is created.
        Disposable aboutDisposable = ViewClicksKt.clicks$default((View)aboutSelectorImageView, null, 1, null).flatMapCompletable((Function)(new Function() {
            @Override
            public Object apply(Object value) {
                return this.onAboutClicked((Unit)value);
            }

            public final Completable onAboutClicked(Unit it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                AnalyticsTracker.INSTANCE.logAboutClicked();
                return ToastKt.showEmojiToast(SettingsActivity.this);
            }
        })).subscribe();
        Intrinsics.checkExpressionValueIsNotNull(aboutDisposable, "aboutSelectorImageView.d\u2026             .subscribe()");
        this.untilDestroy(aboutDisposable);
        Button buyPremiumButton = (Button)this._$_findCachedViewById(R.id.buyPremiumButton);
        Intrinsics.checkExpressionValueIsNotNull(buyPremiumButton, "buyPremiumButton");
        Disposable buyPremiumClickDisposable = ViewClicksKt.clicks$default((View)buyPremiumButton, null, 1, null).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onBuyPremiumClicked((Unit)value);
            }

            public final void onBuyPremiumClicked(Unit it) {
                // The button only starts launchPurchaseFlow; its visibility and price label are
                // managed by the onStart subscriptions.
                SettingsActivity.this.launchPurchaseFlow();
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(buyPremiumClickDisposable, "buyPremiumButton.debounc\u2026chase()\n                }");
        this.untilDestroy(buyPremiumClickDisposable);
        ((AppBarLayout)this._$_findCachedViewById(R.id.appBarLayout)).addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener)(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                Timber.d("appBar onOffsetChanged: " + verticalOffset, new Object[0]);
                // AppBarLayout reports zero or negative offsets as it collapses, so the absolute
                // value is stored before the elevation is recomputed.
                SettingsActivity.this.appBarOffset = Math.abs(verticalOffset);
                SettingsActivity.this.applyAppBarElevation();
            }
        }));
        ((NestedScrollView)this._$_findCachedViewById(R.id.scrollView)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public final void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Timber.d("scrollView onScroll: " + scrollY, new Object[0]);
                // Only the vertical position is kept; applyAppBarElevation derives the elevation
                // from it, e.g. scrollY 6 gives 3.
                SettingsActivity.this.scrollY = scrollY;
                SettingsActivity.this.applyAppBarElevation();
            }
        }));
    }

    /**
     * Subscribes to four billing streams every time the screen starts and registers each with
     * untilStop, so a stop and restart builds them anew. Anything that must track premium state or
     * the buy button belongs here rather than in initViews.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // combineLatest waits until both observePremium and getPremiumState have emitted, then
        // re-emits a Pair whenever either changes.
        Disposable premiumButtonDisposable = Observables.INSTANCE.combineLatest(PremiumStateKt.observePremium(BillingHelper.instance), BillingHelper.instance.getPremiumState()).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onPremiumButtonState((Pair)value);
            }

            // Button rule: hidden whenever the second value (premium) is true, otherwise visible
            // only when the first is true. E.g. (true, false) shows it; (false, false) and (true,
            // true) hide it.
            public final void onPremiumButtonState(Pair<Boolean, Boolean> state) {
                boolean canPurchase = state.component1().booleanValue();
                boolean isPremium = state.component2().booleanValue();
                if(isPremium) {
                    Button buyPremiumButton = (Button)SettingsActivity.this._$_findCachedViewById(R.id.buyPremiumButton);
                    Intrinsics.checkExpressionValueIsNotNull(buyPremiumButton, "buyPremiumButton");
                    // 8 is View.GONE and 0 is View.VISIBLE, as in the visibility calls below.
                    buyPremiumButton.setVisibility(8);
                } else {
                    Button buyPremiumButton = (Button)SettingsActivity.this._$_findCachedViewById(R.id.buyPremiumButton);
                    Intrinsics.checkExpressionValueIsNotNull(buyPremiumButton, "buyPremiumButton");
                    buyPremiumButton.setVisibility(canPurchase?0:8);
                }

            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(premiumButtonDisposable, "Observables.combineLates\u2026      }\n                }");
        this.untilStop(premiumButtonDisposable);
        Disposable billingStateDisposable = BillingHelper.instance.getState().subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onBillingStateChanged((BillingState)value);
            }

            public final void onBillingStateChanged(BillingState state) {
                // Only SkuDetailsLoaded changes the button, replacing its text with the store
                // price; every other state leaves the current text.
                if(state instanceof BillingState.SkuDetailsLoaded) {
                    Button buyPremiumButton = (Button)SettingsActivity.this._$_findCachedViewById(R.id.buyPremiumButton);
                    Intrinsics.checkExpressionValueIsNotNull(buyPremiumButton, "buyPremiumButton");
                    buyPremiumButton.setText((CharSequence)((BillingState.SkuDetailsLoaded)state).getSkuDetails().getPrice());
                }

            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(billingStateDisposable, "BillingHelper.state\n    \u2026      }\n                }");
        this.untilStop(billingStateDisposable);
        Disposable premiumStateDisposable = BillingHelper.instance.getPremiumState().subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onPremiumChanged((Boolean)value);
            }

            // Keeps the six premium options in step with the premium flag: status text, switch
            // enabled state and lock overlay. A new premium option needs a line in both branches
            // here plus its own premium filter in initViews, or it stays unlocked or unsaved.
            public final void onPremiumChanged(Boolean isPremium) {
                Intrinsics.checkExpressionValueIsNotNull(isPremium, "isPremium");
                // Premium: each switch is enabled and its lock overlay hidden with GONE (8) so it
                // no longer covers the switch.
                if(isPremium.booleanValue()) {
                    ((TextView)SettingsActivity.this._$_findCachedViewById(R.id.premiumStatusValueTextView)).setText(R.string.premium_status_message_premium_user);
                    SwitchPlus optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.darkThemeSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "darkThemeSwitch");
                    optionSwitch.setEnabled(true);
                    PremiumBlockView optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.darkThemeSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "darkThemeSwitchLock");
                    optionLock.setVisibility(8);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.swipeableNumberOfSlicesStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "swipeableNumberOfSlicesStickyOptionsSwitch");
                    optionSwitch.setEnabled(true);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.swipeableNumberOfSlicesStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "swipeableNumberOfSlicesStickyOptionsSwitchLock");
                    optionLock.setVisibility(8);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.swipeableAspectRatioStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "swipeableAspectRatioStickyOptionsSwitch");
                    optionSwitch.setEnabled(true);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.swipeableAspectRatioStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "swipeableAspectRatioStickyOptionsSwitchLock");
                    optionLock.setVisibility(8);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.noCropAspectRatioStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "noCropAspectRatioStickyOptionsSwitch");
                    optionSwitch.setEnabled(true);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.noCropAspectRatioStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "noCropAspectRatioStickyOptionsSwitchLock");
                    optionLock.setVisibility(8);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.noCropColorStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "noCropColorStickyOptionsSwitch");
                    optionSwitch.setEnabled(true);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.noCropColorStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "noCropColorStickyOptionsSwitchLock");
                    optionLock.setVisibility(8);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.noCropScaleStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "noCropScaleStickyOptionsSwitch");
                    optionSwitch.setEnabled(true);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.noCropScaleStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "noCropScaleStickyOptionsSwitchLock");
                    optionLock.setVisibility(8);
                } else {
                    ((TextView)SettingsActivity.this._$_findCachedViewById(R.id.premiumStatusValueTextView)).setText(R.string.premium_status_message_non_premium_user);
                    // Non-premium: each switch is disabled and its lock overlay shown with VISIBLE
                    // (0), the mirror of the branch above.
                    SwitchPlus optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.darkThemeSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "darkThemeSwitch");
                    optionSwitch.setEnabled(false);
                    PremiumBlockView optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.darkThemeSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "darkThemeSwitchLock");
                    optionLock.setVisibility(0);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.swipeableNumberOfSlicesStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "swipeableNumberOfSlicesStickyOptionsSwitch");
                    optionSwitch.setEnabled(false);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.swipeableNumberOfSlicesStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "swipeableNumberOfSlicesStickyOptionsSwitchLock");
                    optionLock.setVisibility(0);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.swipeableAspectRatioStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "swipeableAspectRatioStickyOptionsSwitch");
                    optionSwitch.setEnabled(false);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.swipeableAspectRatioStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "swipeableAspectRatioStickyOptionsSwitchLock");
                    optionLock.setVisibility(0);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.noCropAspectRatioStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "noCropAspectRatioStickyOptionsSwitch");
                    optionSwitch.setEnabled(false);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.noCropAspectRatioStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "noCropAspectRatioStickyOptionsSwitchLock");
                    optionLock.setVisibility(0);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.noCropColorStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "noCropColorStickyOptionsSwitch");
                    optionSwitch.setEnabled(false);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.noCropColorStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "noCropColorStickyOptionsSwitchLock");
                    optionLock.setVisibility(0);
                    optionSwitch = (SwitchPlus)SettingsActivity.this._$_findCachedViewById(R.id.noCropScaleStickyOptionsSwitch);
                    Intrinsics.checkExpressionValueIsNotNull(optionSwitch, "noCropScaleStickyOptionsSwitch");
                    optionSwitch.setEnabled(false);
                    optionLock = (PremiumBlockView)SettingsActivity.this._$_findCachedViewById(R.id.noCropScaleStickyOptionsSwitchLock);
                    Intrinsics.checkExpressionValueIsNotNull(optionLock, "noCropScaleStickyOptionsSwitchLock");
                    optionLock.setVisibility(0);
                }

            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(premiumStateDisposable, "BillingHelper.isPremiumO\u2026      }\n                }");
        this.untilStop(premiumStateDisposable);
        // Purchases are moved to the main thread with observeOn so the toast below is built and
        // shown there.
        Disposable purchaseDisposable = BillingHelper.instance.getPurchases().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer)(new Consumer() {
            @Override
            public void accept(Object value) {
                this.onPurchaseCompleted((BillingHelper.PurchaseAndSkuDetails)value);
            }

            public final void onPurchaseCompleted(BillingHelper.PurchaseAndSkuDetails it) {
                // Duration 1 is Toast.LENGTH_LONG; the thank-you shows before the purchase is
                // logged.
                Toast toast = Toast.makeText((Context)SettingsActivity.this, R.string.thanks_for_supporting_panoramacrop, 1);
                toast.show();
                Intrinsics.checkExpressionValueIsNotNull(toast, "Toast.makeText(this, res\u2026uration).apply { show() }");
                AnalyticsTracker.INSTANCE.logPurchase(it.getPurchase(), it.getSkuDetails());
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(purchaseDisposable, "BillingHelper.newPurchas\u2026etails)\n                }");
        this.untilStop(purchaseDisposable);
    }

    /**
     * Elevation grows by half a pixel per scrolled pixel and is capped at 4 dp converted to
     * pixels. If that cap is 8 px, scrollY 6 gives 3, and scrollY 40 gives 20, clamped to 8;
     * scrolling back to 0 removes the shadow.
     */
    private final void applyAppBarElevation() {
        float maxElevation = ResourcesKt.dpToPx(4.0F, (Context)this);
        float elevation = ClampKt.clamp((float)this.scrollY / 2.0F, Float.valueOf(0.0F), Float.valueOf(maxElevation));
        ViewCompat.setElevation((AppBarLayout)this._$_findCachedViewById(R.id.appBarLayout), elevation);
    }

    /**
     * A premium user gets a toast and a logged error instead of a billing flow. Otherwise
     * buyPremium2 returns SkuDetails, logged as a revenue event as soon as the flow starts, or
     * null, which shows a generic error toast and logs an error.
     */
    private final void launchPurchaseFlow() {
        Toast toast;
        if(BillingHelper.instance.isPremium2()) {
            toast = Toast.makeText((Context)this, R.string.toast_already_premium, 1);
            toast.show();
            Intrinsics.checkExpressionValueIsNotNull(toast, "Toast.makeText(this, res\u2026uration).apply { show() }");
            // The exception is built only to be passed to Timber.e. It is never thrown, so the caller
            // continues normally.
            RuntimeException exception = new RuntimeException("Is Premium and clicked tried to buy RemoveAds");
            Timber.e((Throwable)exception);
        } else {
            SkuDetails skuDetails = BillingHelper.instance.buyPremium2((Activity)this);
            if(skuDetails == null) {
                toast = Toast.makeText((Context)this, R.string.toast_error_message_generic, 1);
                toast.show();
                Intrinsics.checkExpressionValueIsNotNull(toast, "Toast.makeText(this, res\u2026uration).apply { show() }");
                Timber.e((Throwable)(new RuntimeException("billing flow not launched!")));
            } else {
                AnalyticsTracker.INSTANCE.logRevenueEvent(skuDetails);
            }

        }
    }

    private final void setUpToolbar() {
        // setSupportActionBar must come first so getSupportActionBar in configureActionBar returns
        // this toolbar's action bar.
        this.setSupportActionBar((ToolbarPlus)this._$_findCachedViewById(R.id.toolbar));
        this.configureActionBar();
    }

    private final void configureActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        // The null check skips configuration when no action bar is attached; otherwise the up
        // arrow is shown and handled by onSupportNavigateUp.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

    }

    /**
     * Sums the sizes of the internal cache, external cache and panorama directories on io, formats
     * the total as a short readable size, and writes it on the main thread. Each call adds one
     * more disposable to untilDestroy.
     */
    private final void refreshFreeUpSpaceValue() {
        Single freeUpSpaceSize = Single.fromCallable((Callable)(new Callable() {
            @Override
            public final String call() {
                long size = ImageFileUtils.totalSizeOf(getCacheDir(), getExternalCacheDir(), ImageFileUtils.getPanoramaDir());
                return Formatter.formatShortFileSize((Context)SettingsActivity.this, size);
            }
        })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        TextView freeUpSpaceValueTextView = (TextView)this._$_findCachedViewById(R.id.freeUpSpaceValueTextView);
        Intrinsics.checkExpressionValueIsNotNull(freeUpSpaceValueTextView, "freeUpSpaceValueTextView");
        Disposable freeUpSpaceValueDisposable = freeUpSpaceSize.subscribe(RxWidgetsKt.textConsumer(freeUpSpaceValueTextView));
        Intrinsics.checkExpressionValueIsNotNull(freeUpSpaceValueDisposable, "Single.fromCallable {\n  \u2026paceValueTextView.text())");
        this.untilDestroy(freeUpSpaceValueDisposable);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing up through onBackPressed gives the toolbar arrow the same finish and fade as the
        // back key; returning true marks the event handled.
        this.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // fadeOut runs after super.onBackPressed has started finishing the activity.
        TransitionHelper.instance.fadeOut(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the cleanup screen, request code 49, triggers a recount;
        // any other result leaves the label unchanged.
        if(requestCode == 49 && resultCode == Activity.RESULT_OK) {
            this.refreshFreeUpSpaceValue();
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the BillingHelper connection made in initViews with the same tag, before the
        // base class teardown.
        BillingHelper.instance.disconnect("SettingsActivity");
        super.onDestroy();
    }

    @Override
    public void _$_clearFindViewByIdCache() {
        if(this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public View _$_findCachedViewById(int viewId) {
        // The map is created on the first lookup. A null from findViewById is stored too, but
        // since get then returns null the next call looks the view up again.
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(viewId));
        if(view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }

        return view;
    }

    /**
     * The DefaultConstructorMarker constructor only delegates to the private one and is what the
     * static Companion field uses.
     */
    public static final class Companion {
        private Companion() {
        }

        public static void launch(Activity activity, int requestCode) {
            // Started for a result so the caller receives RESULT_OK and this intent when a theme
            // change set the DarkModeChanged extra.
            activity.startActivityForResult(new Intent((Context)activity, SettingsActivity.class), requestCode);
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
