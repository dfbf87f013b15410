/*
 * Provides the shared setup the TCF tests use and shows the same flow in one run. settings()
 * builds a TCF2Settings that selects vendors 8, 21, 32 and 50 and stacks 1 and 2. manager() wires
 * a TcfConsentManager to app storage and to the vendor list files under stubs/gvl. offMain runs a
 * blocking call on another thread, and iabValues collects the IABTCF_ keys saved in the default
 * preferences. run initializes a manager, adds a restriction, prints the data and first-layer
 * stacks, applies a series of choices and prints the saved values after each, then has a second
 * manager decode the stored string and switch to German.
 */
package examples;

import android.app.Application;

import com.chartboost.heliumsdk.impl.AdditionalConsentModeService;
import com.chartboost.heliumsdk.impl.ChoiceDecisionPurposeOverride;
import com.chartboost.heliumsdk.impl.ChoiceDecisionVendorOverride;
import com.chartboost.heliumsdk.impl.ChoiceDecisions;
import com.chartboost.heliumsdk.impl.ConsentCustomization;
import com.chartboost.heliumsdk.impl.ConsentLayer;
import com.chartboost.heliumsdk.impl.ConsentLayerData;
import com.chartboost.heliumsdk.impl.ConsentsService;
import com.chartboost.heliumsdk.impl.Dispatcher;
import com.chartboost.heliumsdk.impl.LocationService;
import com.chartboost.heliumsdk.impl.Logger;
import com.chartboost.heliumsdk.impl.RestrictionScope;
import com.chartboost.heliumsdk.impl.Semaphore;
import com.chartboost.heliumsdk.impl.SettingsService;
import com.chartboost.heliumsdk.impl.StackConsent;
import com.chartboost.heliumsdk.impl.StorageInstance;
import com.chartboost.heliumsdk.impl.TcfConsentManager;
import com.chartboost.heliumsdk.impl.TcfFacade;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;
import com.usercentrics.sdk.v2.settings.data.TCF2Settings;
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kotlin.Unit;

/** The app's part: builds the consent manager on the vendor list in stubs/gvl and asks it what the consent layers need. */
@RunWith(RobolectricTestRunner.class)
public class TcfExample {

    public static TCF2Settings settings() {
        // Returns a fresh object on each call; callers may change it before building a manager,
        // and the manager also sees changes made later.
        TCF2Settings settings = new TCF2Settings();
        // The CMP id reappears as IABTCF_CmpSdkID and as cmpId in the model.
        settings.setCmpId(300);
        settings.setCmpVersion(2);
        settings.setPublisherCountryCode("DE");
        settings.setSelectedVendorIds(Arrays.asList(8, 21, 32, 50));
        settings.setSelectedStacks(Arrays.asList(1, 2));
        return settings;
    }

    /**
     * Every manager built here shares the app's storage, so a second one reads what the first
     * saved; null settings make initialize fail.
     */
    public static TcfConsentManager manager(Application app, TCF2Settings settings) {
        StorageInstance storage = new StorageInstance(app);
        // The vendor list path becomes a file URI resolved against the working directory, so the
        // run must start from the folder that holds stubs.
        return new TcfConsentManager(new Logger(), new SettingsService(new UsercentricsSettings(settings), 0),
                storage, new ConsentsService(storage), new LocationService("DE"), new AdditionalConsentModeService(),
                new TcfFacade(new File("stubs/gvl/").toURI().toString()), new Dispatcher(), new Semaphore());
    }

    /** The calls behind getTcfData block, so the app makes them off the main thread. */
    public static <T> T offMain(Supplier<T> call) throws Exception {
        // get() blocks the caller until the common pool has finished the call, and wraps any
        // exception from it in ExecutionException.
        return CompletableFuture.supplyAsync(call).get();
    }

    public static Map<String, ?> iabValues(Application app) {
        // A TreeMap keeps the keys sorted, so printed maps always list them in the same order.
        Map<String, Object> values = new TreeMap<>();
        // Reads the default preferences file, the package name plus _preferences, where the IAB
        // keys are written.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getAll().forEach((key, value) -> {
            if (key.startsWith("IABTCF_")) {
                values.put(key, value);
            }
        });
        return values;
    }

    private static void print(TCFData data) {
        for (TCFPurpose p : data.getPurposes()) {
            // Purposes print before vendors, and each vendor line shows its restrictions next to
            // its purpose counts, so a restriction's effect is visible.
            System.out.println("  purpose " + p.getId() + " " + p.getName() + ": consent " + p.getConsent()
                    + ", legitimate interest " + p.getLegitimateInterestConsent() + ", stack " + p.getStackId());
        }
        for (TCFVendor v : data.getVendors()) {
            System.out.println("  vendor " + v.getId() + " " + v.getName() + ": consent " + v.getConsent()
                    + ", legitimate interest " + v.getLegitimateInterestConsent() + ", purposes " + v.getPurposes().size()
                    + ", LI purposes " + v.getLegitimateInterestPurposes().size() + ", restrictions " + v.getRestrictions());
        }
        System.out.println("  tcString " + data.getTcString());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TCF2Settings settings = settings();
        TcfConsentManager manager = manager(app, settings);
        manager.initialize(() -> {
            System.out.println("vendor list loaded");
            return Unit.INSTANCE;
        }, error -> {
            System.out.println("failed: " + error.getMessage());
            return Unit.INSTANCE;
        });
        // Called before any choice is saved; the resurface test shows that once a string exists,
        // resurfaceIfPeriodEnded clears it.
        System.out.println("GDPR applies " + manager.isGdprApplicable() + ", TCF version " + manager.getTcfVersion()
                + ", CMP status " + manager.getCmpStatus() + ", resurface purposes " + manager.shouldResurfacePurposes()
                + ", vendors " + manager.shouldResurfaceVendors() + ", period ended " + manager.resurfaceIfPeriodEnded());
        // Added before getTcfData, so the printed vendors already show purpose 7 moved.
        manager.addPublisherRestrictions(Collections.singletonList(7), RestrictionScope.PURPOSES);
        TCFData data = offMain(manager::getTcfData);
        System.out.println("TCF data:");
        print(data);

        // Built from the data fetched above, so its stack consents reflect the state before any
        // choice.
        ConsentLayerData layer = new ConsentLayerData(new UsercentricsSettings(settings), data, new ConsentCustomization(),
                Collections.emptyList(), Collections.emptyList());
        for (StackConsent stack : layer.getStacks()) {
            System.out.println("first layer stack " + stack.getStack().getId() + " " + stack.getStack().getName()
                    + ": consent " + stack.getConsent());
        }

        // Each step below saves a new string and new values, which are printed right after it.
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        System.out.println("accept all: " + iabValues(app));
        manager.updateChoices(new ChoiceDecisions(
                Collections.singletonList(new ChoiceDecisionPurposeOverride(3, false, null)), null,
                Collections.singletonList(new ChoiceDecisionVendorOverride(21, false, false)), Collections.emptyList()),
                ConsentLayer.SECOND_LAYER);
        System.out.println("purpose 3 and vendor 21 refused: " + iabValues(app));
        // Deny all follows the single refusals, and then two items are allowed again on top of the
        // denial.
        manager.denyAllDisclosed(ConsentLayer.SECOND_LAYER);
        System.out.println("deny all: " + iabValues(app));
        manager.updateChoices(new ChoiceDecisions(
                Collections.singletonList(new ChoiceDecisionPurposeOverride(1, true, null)), null,
                Collections.singletonList(new ChoiceDecisionVendorOverride(8, true, true)), Collections.emptyList()),
                ConsentLayer.SECOND_LAYER);
        System.out.println("purpose 1 and vendor 8 allowed: " + iabValues(app));

        // Same settings and storage, so initialization decodes the string the first manager saved
        // last.
        TcfConsentManager again = manager(app, settings);
        again.initialize(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
        System.out.println("a second manager reads the stored string back:");
        print(offMain(again::getTcfData));

        // The German list replaces the English one for this manager, and the purpose name read
        // next comes from it.
        again.loadVendorList("de", () -> {
            System.out.println("vendor list in German");
            return Unit.INSTANCE;
        }, error -> Unit.INSTANCE);
        System.out.println("purpose 1 in German: " + offMain(again::getTcfData).getPurposes().get(0).getName());
    }
}
