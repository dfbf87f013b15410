/*
 * Exercises TcfConsentManager end to end on the vendor list under stubs/gvl, using the helpers in
 * TcfExample. Each test builds settings, may change them, then calls start(), which initializes a
 * manager whose callbacks append to events. Choices go in through acceptAllDisclosed,
 * denyAllDisclosed, updateChoices and addPublisherRestrictions. Results are read back from the
 * IABTCF_ keys in the app's default SharedPreferences, from StorageInstance, and from getTcfData,
 * which must run off the main thread. Several managers in one test share the same stored state,
 * which is how decoding of a saved TC string is checked.
 */
package com.chartboost.heliumsdk.impl;

import static examples.TcfExample.iabValues;
import static examples.TcfExample.manager;
import static examples.TcfExample.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.usercentrics.sdk.services.deviceStorage.models.StorageTCF;
import com.usercentrics.sdk.services.tcf.interfaces.IdAndName;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;
import com.usercentrics.sdk.v2.settings.data.TCF2Settings;
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import examples.TcfExample;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class TcfConsentManagerTest {
    /**
     * Robolectric gives each test a fresh application, so SharedPreferences start empty in every
     * test.
     */
    private Application app;
    /**
     * Every manager that start() builds holds this same object, so a change made after start still
     * reaches that manager, as the version check in the resurface test shows.
     */
    private TCF2Settings settings;
    /**
     * Filled by the initialize callbacks; JUnit makes a new instance for each test method, so it
     * starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = TcfExample.settings();
    }

    /**
     * initialize reports through its callbacks before it returns, which is why tests check events
     * right after this call; a success adds "loaded" and a failure adds the error message.
     */
    private TcfConsentManager start() {
        TcfConsentManager manager = manager(app, settings);
        manager.initialize(() -> {
            events.add("loaded");
            return Unit.INSTANCE;
        }, error -> {
            events.add(error.getMessage());
            return Unit.INSTANCE;
        });
        return manager;
    }

    /**
     * Adds the IABTCF_ prefix, so iab("CmpSdkID") looks up IABTCF_CmpSdkID; a key that is absent
     * gives null.
     */
    private Object iab(String key) {
        return iabValues(app).get("IABTCF_" + key);
    }

    private static List<Integer> ids(List<IdAndName> items) {
        return items.stream().map(IdAndName::getId).collect(Collectors.toList());
    }

    /**
     * get() throws NoSuchElementException when the id is not among the loaded vendors.
     */
    private static TCFVendor vendor(TcfConsentManager manager, int id) {
        return manager.getVendors().stream().filter(v -> v.getId() == id).findFirst().get();
    }

    /**
     * Withdraws consent for one purpose, with its legitimate interest left null, and for one
     * vendor, with the given legitimate-interest choice; the second list stays null and the last
     * one empty.
     */
    private static ChoiceDecisions refuse(int purposeId, int vendorId, Boolean vendorLegitimateInterest) {
        return new ChoiceDecisions(Collections.singletonList(new ChoiceDecisionPurposeOverride(purposeId, false, null)), null,
                Collections.singletonList(new ChoiceDecisionVendorOverride(vendorId, false, vendorLegitimateInterest)),
                Collections.emptyList());
    }

    @Test
    public void initializeLoadsTheSelectedVendorsAndNeedsTcfOptions() throws Exception {
        TcfConsentManager manager = start();
        // Only the first manager's outcome has been recorded at this point.
        assertEquals(Collections.singletonList("loaded"), events);
        TCFData data = offMain(manager::getTcfData);
        assertEquals(Arrays.asList("Acme Ads", "Bluefin Measurement", "Cobalt Content", "Delta Analytics"),
                data.getVendors().stream().map(TCFVendor::getName).collect(Collectors.toList()));
        assertEquals(11, data.getPurposes().size());
        assertEquals(Arrays.asList(1, 2), data.getStacks().stream().map(s -> s.getId()).collect(Collectors.toList()));

        // With null settings the manager fails before loading anything, reporting "TCF Options are
        // empty".
        manager(app, null).initialize(() -> Unit.INSTANCE, error -> {
            events.add(error.getMessage());
            return Unit.INSTANCE;
        });
        StorageInstance storage = new StorageInstance(app);
        // Wired like TcfExample.manager, but TcfFacade points at a folder that does not exist, so
        // loading the vendor list fails.
        new TcfConsentManager(new Logger(), new SettingsService(new UsercentricsSettings(settings), 0), storage,
                new ConsentsService(storage), new LocationService("DE"), new AdditionalConsentModeService(),
                new TcfFacade(new File("no-such-folder/").toURI().toString()), new Dispatcher(), new Semaphore())
                .initialize(() -> Unit.INSTANCE, error -> {
                    // Keeps exactly the 31 characters of "Unable to load vendor-list.json", so any
                    // text after it in the message does not matter; a shorter message would make
                    // substring throw.
                    events.add(error.getMessage().substring(0, 31));
                    return Unit.INSTANCE;
                });
        // The success callbacks of the two failing managers add nothing, so three entries in this
        // order show that both failures were reported.
        assertEquals(Arrays.asList("loaded", "TCF Options are empty", "Unable to load vendor-list.json"), events);
    }

    @Test
    public void getTcfDataRefusesTheMainThread() {
        TcfConsentManager manager = start();
        // Called on the test thread, which Robolectric runs as the main thread; elsewhere offMain
        // avoids this.
        assertThrows(IllegalStateException.class, manager::getTcfData);
    }

    @Test
    public void acceptAllThenDenyAllSaveTheTcStringAndIabValues() throws Exception {
        TcfConsentManager manager = start();
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // Character n stands for purpose n, so this expects consent for purposes 1 to 6 and 8,
        // with 7 left at 0.
        assertEquals("11111101", iab("PurposeConsents"));
        // vendor 50 has no consent purposes, so only 8, 21 and 32 get consent
        assertEquals("00000001000000000000100000000001", iab("VendorConsents"));
        assertEquals(300, iab("CmpSdkID"));
        String tcString = (String) iab("TCString");
        // The same string must reach three places: the IAB key, StorageInstance and the TCFData
        // the manager reports.
        assertEquals(tcString, new StorageInstance(app).getTCFData().getTcString());
        assertEquals(tcString, offMain(manager::getTcfData).getTcString());
        // Saving also records TCF_STRING_CHANGE under StorageInstance.ACTION_KEY in the default
        // preferences.
        assertEquals("TCF_STRING_CHANGE", app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .getString(StorageInstance.ACTION_KEY, null));

        manager.denyAllDisclosed(ConsentLayer.SECOND_LAYER);
        assertEquals("", iab("PurposeConsents"));
        assertEquals("", iab("VendorConsents"));
        // Denying everything produces a new string rather than keeping the one saved by accept
        // all.
        assertNotEquals(tcString, iab("TCString"));
    }

    @Test
    public void updateChoicesRefusesAPurposeAndAVendor() throws Exception {
        TcfConsentManager manager = start();
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        manager.updateChoices(refuse(3, 21, false), ConsentLayer.SECOND_LAYER);
        // Refusing purpose 3 clears the third character of 11111101, giving 11011101.
        assertEquals("11011101", iab("PurposeConsents"));
        // The bit at position 21 is cleared, so only vendors 8 and 32 keep consent.
        assertEquals("00000001000000000000000000000001", iab("VendorConsents"));
        TCFData data = offMain(manager::getTcfData);
        // Index 2 is purpose 3, and vendor index 1 is vendor 21, matching the vendor order checked
        // in the first test.
        assertFalse(data.getPurposes().get(2).getConsent());
        assertFalse(data.getVendors().get(1).getLegitimateInterestConsent());
    }

    @Test
    public void aStoredStringIsDecodedAndReEncodesToItself() throws Exception {
        TcfConsentManager first = start();
        first.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        first.updateChoices(refuse(3, 21, false), ConsentLayer.SECOND_LAYER);
        String stored = (String) iab("TCString");

        // A new manager on the same app finds the stored string and decodes it, so it starts with
        // the choices the first manager saved.
        TcfConsentManager second = start();
        TCFData data = offMain(second::getTcfData);
        assertFalse(data.getPurposes().get(2).getConsent());
        assertTrue(data.getPurposes().get(3).getConsent());
        assertTrue(data.getVendors().get(0).getConsent());
        assertFalse(data.getVendors().get(1).getConsent());

        TcfConsentManager third = start();
        // Empty decisions change nothing, so the string saved again must match the decoded one.
        third.updateChoices(new ChoiceDecisions(Collections.emptyList(), null, Collections.emptyList(),
                Collections.emptyList()), ConsentLayer.SECOND_LAYER);
        String again = (String) iab("TCString");
        // only lastUpdated (characters 7 to 12: bits 42 to 77) may differ
        assertEquals(stored.substring(0, 7) + stored.substring(13), again.substring(0, 7) + again.substring(13));
    }

    @Test
    public void aMalformedStoredStringKeepsAFreshModel() throws Exception {
        // A stored string this manager cannot read must not stop initialization.
        new StorageInstance(app).saveTCFData(new StorageTCF("CQvTLAeQvTLAeEsACBENA5EMAP8AAAHgAAYgAQ", Collections.emptyMap()));
        TcfConsentManager manager = start();
        // The model is fresh: no purpose consents, no created date, and the CMP id 300 taken from
        // settings.
        assertTrue(manager.getTcModel().getPurposeConsents().getValues().isEmpty());
        assertNull(((TCModelPropType.Date) manager.getTcModel().getProperty("created")).getValue());
        assertEquals(300, ((StringOrNumber.Int) ((TCModelPropType.StringOrNumber) manager.getTcModel()
                .getProperty("cmpId")).getValue()).getValue());
        // Vendors still load even though the stored string was rejected.
        assertEquals(4, offMain(manager::getTcfData).getVendors().size());
        assertThrows(EncodingException.class, () -> TCString.INSTANCE.decode("CQ!broken", new TcModel(null)));
    }

    @Test
    public void vendorVectorsTakeRangesOnlyWhenShorter() {
        // Each encoding starts with a 16-bit maximum id and a 1-bit flag, 0 for a bitfield and 1
        // for ranges.
        Vector sparse = new Vector();
        sparse.setAll(Arrays.asList(1, 3, 5));
        // For ids 1, 3 and 5 a bitfield needs 16 + 1 + 5 = 22 bits, while ranges would need 16 + 1
        // + 12 + 3 × 17 = 80, so the bitfield is chosen.
        assertEquals("0000000000000101" + "0" + "10101", VendorVectorEncoder.INSTANCE.encode(sparse));
        Vector run = new Vector();
        for (int id = 1; id <= 100; id++) {
            run.set(id);
        }
        // For ids 1 to 100 a bitfield would take 16 + 1 + 100 = 117 bits. One range takes 16 + 1 +
        // 12 (entry count 1) + 1 (range flag) + 16 (start 1) + 16 (end 100) = 62 bits, so ranges
        // are chosen.
        assertEquals("0000000001100100" + "1" + "000000000001" + "1" + "0000000000000001" + "0000000001100100",
                VendorVectorEncoder.INSTANCE.encode(run));
    }

    @Test
    public void publisherRestrictionMovesAFlexiblePurposeAndIsEncoded() throws Exception {
        TcfConsentManager manager = start();
        // After this restriction, vendor 8 ends with purpose 7 among its consent purposes and with
        // no legitimate-interest purposes left.
        manager.addPublisherRestrictions(Collections.singletonList(7), RestrictionScope.PURPOSES);
        TCFVendor acme = vendor(manager, 8);
        assertEquals(Arrays.asList(1, 2, 3, 4, 7), ids(acme.getPurposes()));
        assertTrue(ids(acme.getLegitimateInterestPurposes()).isEmpty());
        // vendor 50 may not switch purpose 7: it loses it
        assertEquals(Arrays.asList(8, 9), ids(vendor(manager, 50).getLegitimateInterestPurposes()));

        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // Character n is vendor n: a 1 at 8, 21, 32 and 50 marks each selected vendor with
        // restriction type 1 for purpose 7, and _ means no restriction.
        assertEquals("_______1____________1__________1_________________1", iab("PublisherRestrictions7"));
        // Decoding the saved string into a fresh model recovers the restriction under key "7-1",
        // that is purpose 7 with type 1.
        TcModel decoded = TCString.INSTANCE.decode((String) iab("TCString"), new TcModel(null));
        assertEquals(Arrays.asList(8, 21, 32, 50),
                new ArrayList<>(decoded.getPublisherRestrictions().getRestrictionMap().get("7-1")));
    }

    @Test
    public void aVendorsRestrictionsAddUp() {
        TcfConsentManager manager = start();
        // Purpose 2 gets a legitimate-interest restriction; the loop then adds type 0 restrictions
        // on purposes 1 and 3 for vendor 8 only.
        manager.addPublisherRestrictions(Collections.singletonList(2), RestrictionScope.LEGITIMATE_INTERESTS);
        for (String notAllowed : Arrays.asList("1-0", "3-0")) {
            // A new tree for each key, so the two map entries do not share one set.
            IdTree<Integer> acmeOnly = new IdTree<>();
            acmeOnly.add(8);
            manager.getTcModel().getPublisherRestrictions().getRestrictionMap().put(notAllowed, acmeOnly);
        }
        TCFVendor acme = vendor(manager, 8);
        // Vendor 8 starts with consent purposes 1, 2, 3 and 4 and legitimate interest 7. Purposes
        // 1 and 3 are dropped, 2 moves to legitimate interests after 7, and only 4 stays as
        // consent.
        assertEquals(Collections.singletonList(4), ids(acme.getPurposes()));
        assertEquals(Arrays.asList(7, 2), ids(acme.getLegitimateInterestPurposes()));
    }

    @Test
    public void aServiceSpecificStringHasThePublisherSegmentAndNoDisclosedVendors() {
        // Set before start, so the manager builds its string in service-specific mode.
        settings.setServiceSpecific(true);
        start().acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        String[] segments = ((String) iab("TCString")).split("\\.");
        // The core segment plus one more, with no disclosed-vendors segment.
        assertEquals(2, segments.length);
        // A base64url character holds 6 bits and the top 3 bits of a segment give its type, so
        // shifting right by 3 reads the type; 3 is the publisher TC segment.
        assertEquals(3, TCString.BASE64_URL.indexOf(segments[1].charAt(0)) >> 3);
    }

    @Test
    public void hiddenLegitimateInterestTogglesClearLegitimateInterests() {
        settings.setHideLegitimateInterestToggles(true);
        TcfConsentManager manager = start();
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // Vendor 21's legitimate interest is passed as true, yet hidden toggles leave both
        // legitimate-interest vectors empty.
        manager.updateChoices(refuse(3, 21, true), ConsentLayer.SECOND_LAYER);
        assertEquals("", iab("VendorLegitimateInterests"));
        assertEquals("", iab("PurposeLegitimateInterests"));
    }

    @Test
    public void purposeOneTreatmentDropsPurposeOne() throws Exception {
        settings.setPurposeOneTreatment(true);
        TcfConsentManager manager = start();
        // Purpose 1 is taken out of the vendors' purposes and out of the purpose list, which now
        // starts at 2.
        assertFalse(ids(vendor(manager, 8).getPurposes()).contains(1));
        assertEquals(2, offMain(manager::getTcfData).getPurposes().get(0).getId());
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // The flag is saved as the integer 1.
        assertEquals(1, iab("PurposeOneTreatment"));
    }

    @Test
    public void disabledSpecialFeaturesAreLeftOut() throws Exception {
        // Set before start, so special feature 2 is filtered out wherever the manager reports
        // features.
        settings.setDisabledSpecialFeatures(Collections.singletonList(2));
        TcfConsentManager manager = start();
        TCFData data = offMain(manager::getTcfData);
        assertEquals(Collections.singletonList(1),
                data.getSpecialFeatures().stream().map(TCFSpecialFeature::getId).collect(Collectors.toList()));
        // Stack 1's feature ids are filtered too, leaving only 1.
        assertEquals(Collections.singletonList(1), data.getStacks().get(0).getSpecialFeatureIds());
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // A single character for the one remaining feature, set by accept all.
        assertEquals("1", iab("SpecialFeaturesOptIns"));
    }

    @Test
    public void loadVendorListChangesTheLanguageAndFallsBackToEnglish() throws Exception {
        TcfConsentManager manager = start();
        // The callbacks do nothing, so the next line relies on the load having finished; the first
        // purpose name then comes back in German.
        manager.loadVendorList("de", () -> Unit.INSTANCE, error -> Unit.INSTANCE);
        TCFPurpose purpose = offMain(manager::getTcfData).getPurposes().get(0);
        assertEquals("Informationen auf einem Gerät speichern und/oder abrufen", purpose.getName());
        assertEquals("de", TcfConsentManager.Companion.normalizeLanguage("de"));
        // An unsupported code falls back to en, and loading it brings the English names back.
        assertEquals("en", TcfConsentManager.Companion.normalizeLanguage("xx"));
        manager.loadVendorList("xx", () -> Unit.INSTANCE, error -> Unit.INSTANCE);
        assertEquals("Store and/or access information on a device", offMain(manager::getTcfData).getPurposes().get(0).getName());
    }

    @Test
    public void resurfaceChecksAndFlagsFollowSettingsAndStoredVendors() {
        settings.setResurfacePurposeChanged(true);
        settings.setResurfaceVendorAdded(true);
        settings.setResurfacePeriodEnded(true);
        settings.setHideNonIabOnFirstLayer(true);
        TcfConsentManager manager = start();
        // Nothing is stored yet, so both checks ask to resurface.
        assertTrue(manager.shouldResurfacePurposes());
        assertTrue(manager.shouldResurfaceVendors());
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // Once a choice has been saved, neither check fires.
        assertFalse(manager.shouldResurfacePurposes());
        assertFalse(manager.shouldResurfaceVendors());
        // With the period setting on, this returns true and clears the stored TC string.
        assertTrue(manager.resurfaceIfPeriodEnded());
        assertEquals("", new StorageInstance(app).getTCFData().getTcString());
        assertTrue(manager.isGdprApplicable());
        assertTrue(manager.shouldHideNonIabOnFirstLayer());
        assertEquals(4, manager.getTcfVersion());
        assertEquals(4, manager.getCmpStatus());
        // The manager holds this same settings object, so the change shows in the next call.
        settings.setVersion("2.0");
        assertEquals(2, manager.getTcfVersion());
    }

    @Test
    public void consentLayerStacksAndGroups() throws Exception {
        TcfConsentManager manager = start();
        manager.acceptAllDisclosed(ConsentLayer.FIRST_LAYER);
        // Refuses legitimate interest for ids 1 and 2 and leaves the purpose and vendor lists
        // null.
        manager.updateChoices(new ChoiceDecisions(null, Arrays.asList(new ChoiceDecisionLegitimateInterestDecision(1, false),
                new ChoiceDecisionLegitimateInterestDecision(2, false)), null, Collections.emptyList()), ConsentLayer.SECOND_LAYER);
        // Builds the first-layer view from the current settings and TCF data; after the refusal,
        // the first stack reports no consent and the second still does.
        ConsentLayerData layer = new ConsentLayerData(new UsercentricsSettings(settings), offMain(manager::getTcfData),
                new ConsentCustomization(), Collections.emptyList(), Collections.emptyList());
        assertFalse(layer.getStacks().get(0).getConsent());
        assertTrue(layer.getStacks().get(1).getConsent());

        ConsentGroup stacked = new ConsentGroup(7, "purpose-7", "Measure", "measured", true, true, true, Collections.emptyList());
        ConsentGroup alone = new ConsentGroup(1, "purpose-1", "Store", "stored", false, true, true, Collections.emptyList());
        // Groups created with the fifth constructor argument set to true are left out of the
        // section, so only alone is kept.
        ConsentSection section = layer.buildSection("Purposes", Arrays.asList(stacked, alone), Collections.emptyList());
        assertEquals(Collections.singletonList(alone), section.getItems().stream().map(ConsentGroupItem::getGroup).collect(Collectors.toList()));
        // Of the second stack's ids 2 and 7, only 7 matches one of the given groups, so it becomes
        // the single entry.
        ConsentGroup group = layer.buildGroup(layer.getStacks().get(1), Arrays.asList(2, 7), Arrays.asList(stacked, alone));
        assertEquals(Collections.singletonList(new ConsentEntry("purpose-7", new ConsentState("consent", null, false, true))),
                group.getEntries());
        // The kept item gets no description.
        assertNull(section.getItems().get(0).getDescription());
    }

    @Test
    public void unitActionWrapperRunsItsAction() {
        new UnitActionWrapper(() -> {
            events.add("ran");
            return Unit.INSTANCE;
        }).invoke();
        assertEquals(Collections.singletonList("ran"), events);
    }
}
