/*
 * Shows a debug text block describing the app build, the active backend, the device, licenses,
 * time offsets, stored ids and locale settings, and lets the user share it through a send chooser.
 * onCreateView builds the text once via getInfoString, which calls the small getters below, and
 * keeps it in mVersion so the send button shares exactly what is displayed. When secure ticketing
 * is enabled but not yet initialised, getClientId registers the fragment as a listener.
 * onSecureTicketingInitDone then rebuilds the text and unregisters, and onStop unregisters as
 * well.
 */
package de.rendavia.mticket.fragment.debug;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentStoringManager;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.helper.Helper;
import de.rendavia.mticket.internal.LibraryCheck;
import de.rendavia.mticket.secureticketing.SecureTicketingAccessor;
import de.tickeos.mobile.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppInfoFragment extends BaseFragment implements View.OnClickListener, SecureTicketingAccessor.SecureTicketingInitDoneListener {
    private static final String TAG = "AppInfoFragment";
    private Button mButton;

    private TextView mTextView;
    private String mVersion;

    private String getAnonymousType() {
        return ServiceUtils.getAnonymousType(getContext());
    }

    private String getCartProductLifeTime() {
        final Backend backend = BackendManager.getActiveBackend();
        // The offset is in milliseconds and integer division truncates, so 90500 ms shows as "90
        // Seconds".
        final long lifeTimeInSeconds = backend.getCartProductDeleteOffset() / 1000;

        return lifeTimeInSeconds + " Seconds";
    }

    private String getClientId() {
        String clientId = "";

        final Backend activeBackend = BackendManager.getActiveBackend();

        // The result stays empty unless the backend has secure ticketing, and it starts with a
        // newline so it lands on its own line after the label.
        if (activeBackend.hasFeatureSecureTicketing()) {
            if (SecureTicketingAccessor.getInstance(getContext()).isInitDone()) {
                clientId = "\nG&D ClientID: "
                        + SecureTicketingAccessor.getInstance(getContext()).getTechnicalClientId();
            } else {
                // Registering here makes onSecureTicketingInitDone redraw the text with the real
                // id once initialisation finishes.
                SecureTicketingAccessor.getInstance(getContext()).addInitDoneListener(this);
                clientId = "\nG&D TAK ist nicht initialisiert";
            }
        }
        return clientId;
    }

    private String getDefaultLocale() {
        final Configuration config = getResources().getConfiguration();
        Locale defaultLocale = config.locale;
        //BCP 47 language tag where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return defaultLocale.toLanguageTag();
        }
        return defaultLocale.getLanguage();
    }

    private String getFormattedServerTimeOffset() {
        long offset = ServiceUtils.getServerTimeOffset();
        // Fields are computed from the absolute value and the sign is added afterwards. Each field
        // is taken modulo the next larger unit, so 90061000 ms gives +01d:01h:01m:01s.
        final long timeDiff = Math.abs(offset);

        String time = String.format(Locale.GERMANY, "%02dd:%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toDays(timeDiff),
                TimeUnit.MILLISECONDS.toHours(timeDiff) % TimeUnit.DAYS.toHours(1L),
                TimeUnit.MILLISECONDS.toMinutes(timeDiff) % TimeUnit.HOURS.toMinutes(1L),
                TimeUnit.MILLISECONDS.toSeconds(timeDiff) % TimeUnit.MINUTES.toSeconds(1L));
        // Only a strictly positive offset gets a plus sign, and zero and negative offsets are
        // prefixed with a minus.
        time = offset > 0 ? "+" + time : "-" + time;

        return time;
    }

    private String getInfoString() {

        final Backend activeBackend = BackendManager.getActiveBackend();

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Helper.getMobileShopAppName(getActivity()))
                .append(" ")
                .append(Helper.getBuildType())
                .append(" ")
                .append(Helper.getHostAppVersionName(getActivity()))
                .append("\n")
                .append("Branch ")
                .append(getActivity().getString(R.string.tickeos_branch_mticket))
                .append("\n")
                .append("Revision ")
                .append(getActivity().getString(R.string.tickeos_revision_mticket))
                .append(" - ")
                .append(getActivity().getString(R.string.tickeos_commithash_mticket))
                .append("\n");

        final SimpleDateFormat jobDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());

        Date jobDateTime;

        // If the build date resource does not match the pattern, the epoch Date(0) is used so the
        // line still prints, and the error is only logged.
        try {
            final String dateString = getActivity().getString(R.string.tickeos_build_date);
            jobDateTime = jobDateTimeFormat.parse(dateString);
        } catch (final ParseException e) {
            jobDateTime = new Date(0);
            LogCat.e(TAG, "onCreateView Date ParseException" + e.getMessage());
        }

        // Only the date part is shown, in the device locale's medium style, and the parsed time of
        // day is dropped.
        final String formattedBuildDateTime = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault()).format(jobDateTime);

        stringBuilder.append(formattedBuildDateTime)
                .append("\n")
                .append(getContext().getPackageName())
                .append("\n")
                .append("\n")
                .append(activeBackend.getKey())
                .append("\n")
                .append(activeBackend.getClientName())
                .append(" ")
                .append(activeBackend.getAPIVersion())
                .append("\n")
                .append("\n")
                .append(activeBackend.getOS())
                .append(" ")
                .append(activeBackend.getOSVersion())
                .append("\n")
                .append(activeBackend.getDevice())
                .append("\n")
                .append(LibraryCheck.getLibraryInfo(getContext()))
                .append("\n")
                .append("\n")
                .append("Licenses:")
                .append("\n");

        // Licenses are listed sorted, one per line.
        final List<String> items = ListUtils.sortList(activeBackend.getLicensesArray());
        for (final String item : items) {
            stringBuilder.append(item).append("\n");
        }
        stringBuilder
                .append("\n").append("\n")
                .append("ServerTimeOffset: ").append(getFormattedServerTimeOffset()).append("\n").append("\n")
                .append("CartProductLifeTime: ").append(getCartProductLifeTime()).append("\n")
                .append("LastManifestSync: ").append(getLastManifestSync()).append("\n")
                .append("Device-Identifier: ").append(getClientId()).append("\n").append("\n")
                .append("Locale Payment Id: ").append((new PaymentStoringManager(new QuickCheckoutPaymentRepository(getContext())))
                        .loadLastUsedPaymentIdLocal()).append("\n")
                .append("AnonymousType: ").append(getAnonymousType()).append("\n").append("\n")
                .append("Locales in Preferences: ").append(getLocalePreferences()).append("\n")
                .append("Locales in Configuration: ").append(getLocalesInConfiguration()).append("\n")
                .append("Default Locale: ").append(getDefaultLocale());
        return stringBuilder.toString();
    }

    private String getLastManifestSync() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
        String time = "-";
        try {
            // The stored sync value is read as a SystemClock.uptimeMillis reading, and adding it
            // to the wall-clock time at which uptime was zero turns it into a date. A result of
            // zero or less leaves the placeholder dash.
            long offset = System.currentTimeMillis() - SystemClock.uptimeMillis() + ServiceUtils.getLastManifestSyncDate(getContext());
            if (offset > 0) {
                time = format.format(new Date(offset));
            }
        } catch (Exception e) {
            LogCat.e(TAG, "onCreateView Date ParseException" + e.getMessage());
        }
        long timeDiff = Math.abs(1200000L);

        // The bracketed suffix formats timeDiff as whole hours plus the remaining minutes, so
        // 1200000 ms gives "(00h:20m)".
        time += " (" + String.format(Locale.GERMANY, "%02dh:%02dm",
                TimeUnit.MILLISECONDS.toHours(timeDiff),
                TimeUnit.MILLISECONDS.toMinutes(timeDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDiff))) + ")";
        return time;
    }

    private String getLocalePreferences() {
        // LocaleListCompat.getDefault reflects the default locale list, while the next method
        // reads the locales of this fragment's resource configuration, and both are printed so
        // they can be compared.
        final LocaleListCompat config = LocaleListCompat.getDefault();

        return config.toLanguageTags();
    }

    private String getLocalesInConfiguration() {
        final Configuration config = getResources().getConfiguration();

        return ConfigurationCompat.getLocales(config).toLanguageTags();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }


    @Override
    public void onClick(final View v) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Helper.getMobileShopAppName(getActivity()) + " Version");
        emailIntent.putExtra(Intent.EXTRA_TEXT, mVersion);

        // The message/rfc822 type limits the chooser to apps that handle email-style messages, and
        // the subject carries the app name.
        emailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_send)));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_app_info, container, false);
        mTextView = (TextView) rootView.findViewById(R.id.tickeos_app_info_version);
        mButton = (Button) rootView.findViewById(R.id.btn_send);
        mButton.setOnClickListener(this);

        // Keeping the text in mVersion lets onClick send the same text without rebuilding it.
        mVersion = getInfoString();
        mTextView.setText(mVersion);

        return rootView;
    }

    @Override
    public void onSecureTicketingInitDone() {
        // Rebuilding the whole string picks up the client id that is now available, and the
        // listener is then removed so later init callbacks do not redraw.
        mVersion = getInfoString();
        mTextView.setText(mVersion);

        SecureTicketingAccessor.getInstance(getContext()).removeInitDoneListener(this);
    }

    @Override
    public void onStop() {
        try {
            // The listener is removed on stop so the accessor does not call back into a stopped
            // fragment. NoClassDefFoundError arises when the secure ticketing classes are not
            // present at runtime.
            SecureTicketingAccessor.getInstance(getContext()).removeInitDoneListener(this);
        } catch (final NoClassDefFoundError e) { //NOPMD
            // No usable Secure Ticketing available => can be ignored
            LogCat.e(TAG, "SecureTicketingAccessor: " + e.toString());
        }

        super.onStop();
    }
}
