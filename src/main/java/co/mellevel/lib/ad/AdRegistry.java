/*
 * Turns the ad config into four static maps that the rest of the library reads: ads by id,
 * placement states, placement configs and load groups. init must build ads first, because each
 * placement entry is resolved by looking its id up in ads; entries naming an id that was skipped
 * or dropped simply vanish from the placement. The ads map survives a re-init and keeps ads whose
 * type still matches, while placement states, configs and groups are cleared and rebuilt every
 * time. A config that cannot be read or parsed leaves every map as it was.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.banner.AdmobBannerAd;
import co.mellevel.lib.ad.banner.FacebookNativeBannerAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdPlacementState;
import co.mellevel.lib.ad.config.AdEntry;
import co.mellevel.lib.ad.config.AdGroup;
import co.mellevel.lib.ad.config.AdMode;
import co.mellevel.lib.ad.config.AdSlot;
import co.mellevel.lib.ad.config.PlacementConfig;
import co.mellevel.lib.ad.interstitial.InterstitialAd;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.VungleAd;
import co.mellevel.lib.ad.reward.RewardAd;
import co.mellevel.lib.stat.util.AssetUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ads of the app and how they are placed, built from the "ad_config" config (remote copy or
 * bundled asset):
 * <pre>
 * {"ads": {"ID": {"type": "native_admob", "unit_id": "...", "desc": "...", "config_key": "..."}},
 *  "placements": {"NAME": {"enabled": true, "ads": [{"id": "ID", "mode": "carousel"}],
 *                          "placement_id": "NAME", "delay_seconds": 0, "ad_delay": 0,
 *                          "preload": ["GROUP"], "fallback": ["GROUP"]}},
 *  "groups": {"GROUP": {"interval_seconds": 5, "replace": false,
 *                       "slots": [{"key": "NAME", "stages": [["ID", "ID"], ["ID"]]}]}}}
 * </pre>
 * A placement's "ads" make its state (placementStates, also called placements); the rest of it is
 * its PlacementConfig, which may read another placement's state through placement_id.
 */
public class AdRegistry {
    public static final String CONFIG_NAME = "ad_config";

    /**
     * Keyed by the id under "ads"; values can outlive one init call, so without purge a loaded ad
     * keeps its state across config refreshes.
     */
    public static final Map<String, AdBase> ads = new ConcurrentHashMap<>();
    public static final Map<String, AdPlacementState> placementStates = new ConcurrentHashMap<>();
    /**
     * The same map object as placementStates, not a copy, so a write through either name is seen
     * through both.
     */
    public static final Map<String, AdPlacementState> placements = placementStates;
    public static final Map<String, AdGroup> groups = new ConcurrentHashMap<>();
    public static final Map<String, PlacementConfig> placementConfigs = new ConcurrentHashMap<>();

    private static AdRegistry instance;

    public static synchronized AdRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new AdRegistry();
        }
        return instance;
    }

    /**
     * Reads the config at app start; ads already built are kept.
     */
    public static void init(Context context) {
        getInstance(context).init(context, false);
    }

    /**
     * Builds the maps from the config. With purge every ad is built anew; without it an ad whose
     * id and type are unchanged is kept with its loaded state. Ids the config no longer has are
     * dropped.
     */
    public synchronized void init(Context context, boolean purge) {
        // Ads built below keep this context, so taking the application context avoids holding on
        // to whatever Activity or service the caller passed.
        context = context.getApplicationContext();
        JSONObject config;
        try {
            // Any exception here, from reading or from JSON parsing, returns before a map is
            // touched.
            config = new JSONObject(AssetUtils.getConfig(context, CONFIG_NAME, true));
        } catch (Exception e) {
            return;
        }

        JSONObject adsJson = config.optJSONObject("ads");
        // Collects every id that ends up in ads this round, reused or new; it drives the pruning
        // after the loop.
        List<String> ids = new ArrayList<>();
        if (adsJson != null) {
            Iterator<String> keys = adsJson.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject item = adsJson.optJSONObject(id);
                if (item == null) {
                    continue;
                }
                AdBase old = ads.get(id);
                // Reuse needs both no purge and a matching type name. An ad listed as native_admob
                // that the config now lists as native_fb is built anew. An unchanged one keeps its
                // loaded ad and unit id even if unit_id, desc or config_key changed.
                if (!purge && old != null && TextUtils.equals(old.getAdTypeName(), item.optString("type"))) {
                    ids.add(id);
                    continue;
                }
                AdBase ad = createAd(context, item.optString("type"), item.optString("unit_id"));
                // An unknown type yields null; the id is then left out of ids, so an older ad
                // under that id is removed by the retainAll below.
                if (ad == null) {
                    continue;
                }
                ad.setDescription(item.optString("desc"));
                if (item.has("config_key")) {
                    ad.setConfigKey(item.optString("config_key"));
                }
                ads.put(id, ad);
                ids.add(id);
            }
        }
        // Removing through keySet removes the map entries, dropping ids absent from the config or
        // whose type could not be built.
        ads.keySet().retainAll(ids);

        // Unlike ads, these are rebuilt from scratch, so a placement removed from the config
        // disappears.
        placementStates.clear();
        placementConfigs.clear();
        JSONObject placementsJson = config.optJSONObject("placements");
        if (placementsJson != null) {
            Iterator<String> keys = placementsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = placementsJson.optJSONObject(key);
                if (item == null) {
                    continue;
                }
                JSONArray entries = item.optJSONArray("ads");
                // A placement without an "ads" array gets no state, though its PlacementConfig is
                // still stored below.
                if (entries != null) {
                    // enabled defaults to true when missing.
                    AdPlacementState state = new AdPlacementState(item.optBoolean("enabled", true));
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        // Entries that are not objects, or that name an id not in ads, are
                        // skipped, so a state can end up with an empty entry list.
                        AdBase ad = entry == null ? null : ads.get(entry.optString("id"));
                        if (ad != null) {
                            // Only "carousel", in any letter case, selects CAROUSEL; a missing or
                            // other mode is NORMAL.
                            AdMode mode = "carousel".equalsIgnoreCase(entry.optString("mode")) ? AdMode.CAROUSEL : AdMode.NORMAL;
                            state.getEntries().add(new AdEntry(ad, mode));
                        }
                    }
                    placementStates.put(key, state);
                }
                PlacementConfig pc = new PlacementConfig();
                // Without placement_id the placement reads its own state, e.g. key "home" gives
                // placementId "home".
                pc.placementId = item.optString("placement_id", key);
                // Missing numbers default to 0, and missing preload or fallback arrays become
                // empty lists through toList.
                pc.delaySeconds = item.optInt("delay_seconds");
                pc.adDelay = item.optInt("ad_delay");
                pc.preloadPlacements = toList(item.optJSONArray("preload"));
                pc.fallbackPlacements = toList(item.optJSONArray("fallback"));
                placementConfigs.put(key, pc);
            }
        }

        groups.clear();
        JSONObject groupsJson = config.optJSONObject("groups");
        if (groupsJson != null) {
            Iterator<String> keys = groupsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = groupsJson.optJSONObject(key);
                if (item == null) {
                    continue;
                }
                AdGroup group = new AdGroup();
                group.intervalSeconds = item.optLong("interval_seconds");
                group.replace = item.optBoolean("replace");
                group.slots = new ArrayList<>();
                JSONArray slots = item.optJSONArray("slots");
                // Non-object slots are skipped; a missing slots array leaves an empty slot list.
                for (int i = 0; slots != null && i < slots.length(); i++) {
                    JSONObject slotJson = slots.optJSONObject(i);
                    if (slotJson == null) {
                        continue;
                    }
                    AdSlot slot = new AdSlot();
                    slot.key = slotJson.optString("key");
                    slot.stages = new ArrayList<>();
                    JSONArray stages = slotJson.optJSONArray("stages");
                    for (int j = 0; stages != null && j < stages.length(); j++) {
                        // A stage that is not an array becomes an empty id list rather than being
                        // skipped, so stage positions stay as written.
                        slot.stages.add(toList(stages.optJSONArray(j)));
                    }
                    group.slots.add(slot);
                }
                groups.put(key, group);
            }
        }
    }

    /**
     * Maps a config type name to its ad class; any other type, including the empty string
     * optString gives for a missing "type", returns null.
     */
    private static AdBase createAd(Context context, String type, String unitId) {
        switch (type) {
            case "banner_admob":
                AdView adView = new AdView(context);
                adView.setAdSize(AdSize.BANNER);
                return new AdmobBannerAd(context, adView, unitId);
            case "native_banner_fb":
                return new FacebookNativeBannerAd(context, unitId);
            case "native_admob":
                return new AdmobNativeAd(context, unitId);
            case "native_fb":
                return new FacebookNativeAd(context, unitId);
            case "native_vungle":
                return new VungleAd(context, unitId);
            case "native_home":
                return new HomeNativeAd(context, unitId);
            case "interstitial_fb":
                return new InterstitialAd(context, unitId);
            case "interstitial_home":
                return new HomeInterstitialAd(context, unitId);
            case "reward_admob":
                return new RewardAd(context, unitId);
            default:
                return null;
        }
    }

    /**
     * Never returns null: a null array gives an empty list, and each element is taken through
     * optString.
     */
    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
