/*
 * Loads the app's user-facing text for the device language from a UTF-16BE JSON file, either a
 * copy in the cache directory or a bundled asset, and serves it by enum key. initManager must run
 * before lookups: it fills a static list indexed by ID ordinal, taking each entry from the JSON
 * key that matches the constant's name. getString, formatString and the first two language helpers
 * read only that list. A failed load is retried once from the bundled assets, and a second failure
 * leaves every entry empty. Separate helpers turn two-letter language codes into display names,
 * either from the loaded strings or from the app's Android string resources.
 */
package com.belritro.privilegeplus.managers;

import android.content.Context;
import android.util.Log;

import com.belritro.privilegeplus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class StringManager {
    /**
     * Each constant's name is the JSON key read for it, and its ordinal is its slot in
     * sStringData. Renaming a constant therefore changes which key is loaded. Adding or reordering
     * constants is picked up on the next initManager call, because the list is rebuilt from
     * values() each time. A key absent from the JSON file yields an empty string for that
     * constant.
     */
    public enum ID {

        acquiring_license,
        all_content,
        all_credits_used,
        allow_mobile,
        audio_arabic,
        audio_czech,
        audio_danish,
        audio_dutch,
        audio_english,
        audio_finnish,
        audio_french,
        audio_german,
        audio_greek,
        audio_hindi,
        audio_hungarian,
        audio_indonesian,
        audio_italian,
        audio_japanese,
        audio_language,
        audio_malay,
        audio_norwegian,
        audio_polish,
        audio_portuguese,
        audio_portuguese_br,
        audio_russian,
        audio_simplified_chinese,
        audio_slovak,
        audio_spanish,
        audio_spanish_lam,
        audio_swedish,
        audio_thai,
        audio_traditional_mandarin,
        audio_turkish,
        audio_vietnamese,
        bufferring,
        cancel,
        cellular_data,
        change_password,
        check_connection,
        confirm,
        confirm_new_password,
        confirm_password_label,
        connect_to_wifi,
        contact_address,
        content_not_found,
        continue_on,
        create_account,
        data_rates,
        delete,
        delete_confirm,
        delete_confirm_episode,
        director,
        dont_show_me,
        download,
        download_language,
        download_later,
        download_movie_audio_sub,
        download_movie_just_audio,
        download_movie_title,
        download_saved_to_internal,
        download_saved_to_sd_card,
        download_season_episode,
        download_to_device,
        download_to_sd_card,
        downloading,
        email_address,
        email_sent,
        enter_email,
        entered_password_doesnt_match,
        episode,
        error,
        faqs,
        forgot_password,
        general_network_error,
        generic_network_failure,
        help,
        incorrect_password,
        info_button_1,
        info_button_3,
        invalid_email,
        invalid_password,
        keep,
        lang_unavailable,
        language_setting_change,
        log_in,
        login_error,
        logout,
        my_collection,
        network_error,
        new_password,
        new_password_saved,
        not_enough_space_free_space,
        off,
        ok,
        old_password,
        on,
        password,
        password_match_fail,
        paste_here,
        paused,
        phone_memory,
        play,
        please_connect,
        privacy,
        queued,
        redeem,
        redeemed,
        request_error,
        request_time_error,
        save,
        sd_card,
        sd_card_removed,
        select_your_movies,
        select_your_titles,
        service_unavailable,
        session_expired_error,
        settings,
        starring,
        submit,
        subtitle_language,
        subtitles,
        support_contact,
        synopsis,
        temporary_password,
        terms,
        terms_agreement,
        territory_not_found,
        territory_support_error,
        video_error,
        watch_trailer,
        wifi_lost,

        all,
        audio,
        black,
        blue,
        cant_find_code,
        cant_find_code_instruction_one,
        cant_find_code_instruction_two,
        code_unlocks_credit,
        code_unlocks_number_titles,
        code_unlocks_title,
        color,
        content_manager,
        content_unavailable,
        credit_remaining,
        delete_all,
        discover_more,
        ecopy,
        ecopy_warning,
        enter_code_messaging,
        enter_voucher,
        expires,
        font,
        free,
        get_more_content,
        gold_user_welcome_message,
        goldplus_user_welcome_message,
        green,
        invalid_code_redemption,
        invalid_email_try_again,
        invalid_username_create_new_account,
        log_out_confirmation,
        memory_usage,
        my_account,
        new_terms_of_service,
        notifications,
        pink,
        previous_account_login,
        previous_downloads_paused,
        promotional_call_out,
        purple,
        quality,
        red,
        region_not_supported,
        resend_video_unlimited_codes,
        selection,
        selection_confirmation,
        silver_user_welcome_message,
        small,
        standard,
        system,
        terms_of_service,
        warning,
        welcome,
        welcome_back,
        welcome_create_account,
        welcome_to_privilege_plus,
        white,
        yellow,
        yes,

        password_requirement,
        confirm_delete,
        birthday,
        opt_in,
        year,
        month,
        select_age,

        forced_upgrade_title,
        previous_user_welcome,

        not_enough_free_space,

        device_limit_error,

        // Month names
        january,
        february,
        march,
        april,
        may,
        june,
        july,
        august,
        september,
        october,
        november,
        december,

        content_manager_delete_all_confirm,

        new_old_pass_match, code_expiration_dates, subtitle_option, size, background_color,
        reset_default, download_options,

        all_content_privilege_plus,
        territory_support_error_privilege_plus,
        wifi_lost_privilege_plus,
        credit_added,

        previous_account_holder,

        marketing_opt_in_login_screen,
        sphe_callout_about_menu,
        vu_resend,
        legal_confirm_popup,

        xofy_exit_confirm,
        xofy_exit_partial_confirm,
        force_upgrade,
        hd_upgrade_only,

        voucher_not_active,
        offline_features_confirm,
        no_codes_exp,
        at_least_18,

        content_manager_delete_all_sd_confirm,
        change_quality_warning,

        credits_1_left,
        credits_3_left,
        credits_6_left,
        accept,
        decline,
        cookies_policy_hyperlink,
        here_hyperlink,
        password_retry_error_header,
        credit_expiry_message,
        ecopy_confirmation_header,
        congratulations_hd_upgrade_header,
        xofy_exit_partial_confirm_header,
        no_content_ecopy,
        alert,

        empty_collection,
        rate_header,
        rate_messagge,
        rate,
        no_thanks,

        data_collect_confirm,
        create_facebook,
        login_facebook,

        // In-player controls
        pause,
        resume,
        options,

        requires_facebook_login_message,
        requires_facebook_login_header,

        help_legal,
        gcm_allow_notifications,
        last_credit,

        // Permission requests
        single_permission,
        multiple_permissions,
        exit,


        // Code entry
        code_entry_desc,
        code_entry_title,
        or,
        new_user,
        exisiting_user,

        // Code entry error messages
        code_popup,
        entry_support,
        invalid_country_error,
        already_redeemed_error,
        invalid_character_error,
        expired_error,
        valid_code,

        stream,
        stream_warning,

        // Expandable movie info
        rating,
        duration,
        release_date,
        genre,
        cast_and_crew,
        promo_not_started,
        more,
        collapse,

        // Connectivity messages
        stream_connection_too_weak,
        connect_to_wifi_header,
        back,
        highest_stream_quality,
        please_wait_loading,

        tooltip_1,
        tooltip_2,
        tooltip_3,

        extended_stream_loading,

        vr_warning_message,

        default_settings,
        select_theater,
        virtual_reality,
        video_360,
        tap_again,
        restart,
        cancel_download,
        intro_360_message,

        player_network_error,
        location_fail,

        magenta,
        cyan,
        large,
        marketing_opt_in_display,

        // Caption settings
        caption_window_color,
        character_opacity,
        background_opacity,
        caption_window_opacity,
        percent_100,
        percent_75,
        percent_25,
        percent_0,
        font_monospaced_serif,
        font_proportional_serif,
        font_monospace_sans_serif,
        font_proportional_sans_serif,
        font_casual,
        font_cursive,
        font_small_capitals,
        character_edge,
        edge_none,
        edge_raised,
        edge_depressed,
        edge_uniform,
        edge_drop_shadow,
        easy_reader,

        preview,


        //place holder on the end to easily get array size.
        COUNT_ALWAYS_LAST,
        /**
         * New string IDs belong above COUNT_ALWAYS_LAST so that its ordinal keeps counting them.
         * This constant and COUNT_ALWAYS_LAST still get slots in sStringData, filled from keys of
         * their own names or left empty.
         */
        PLACE_HOLDER,

    }


    /**
     * Translated strings indexed by ID ordinal; empty until initManager has run. The capacity
     * COUNT_ALWAYS_LAST.ordinal() is only a sizing hint: initManager adds one entry per enum
     * constant, so the final size is two above that ordinal.
     */
    private static List<String> sStringData = new ArrayList<>(ID.COUNT_ALWAYS_LAST.ordinal());
    /**
     * Set after a failed load so that the retry skips cached files and reads bundled assets, and
     * so that only one retry happens; initManager clears it again at the end.
     */
    private static boolean sParseFailure = false;

    /**
     * Blocking call: opens, reads and parses the whole file on the caller's thread, then replaces
     * the contents of sStringData before returning.
     */
    public static void initManager(Context context) {

        // Stays an empty object unless parsing succeeds, which is why every entry ends up empty
        // when the retry also fails.
        JSONObject localData = new JSONObject();
        InputStream json = null;

        try {
            StringBuilder buf = new StringBuilder();

            // Any exception from here on, including one from the locale lookup, lands in the catch
            // below and starts the retry path.
            String lang = LocationHelper.getLanguageForLocale(context);
            // Only an exact uppercase VI is renamed, so both the asset name and the cache file use
            // VN for it: VI gives vn.json and a cache file named VN.
            if (lang.equals("VI")) {
                lang = "VN";
            }
            String assetFile = lang.toLowerCase(Locale.ENGLISH) + ".json";
            // The cache copy is named by the language code as returned, with no lowercasing and no
            // extension, unlike the asset name.
            File cache = new File(context.getCacheDir(), lang);

            // A cache copy wins over the bundled asset, except on the retry pass, where
            // sParseFailure forces the asset so that an unreadable cache file is not read a second
            // time.
            if (cache.exists() && !sParseFailure)
            {
                // Get and load from cache.
                json = new FileInputStream(cache);
            }
            else
            {
                // Get default and load.
                try
                {
                    // If no asset exists for the language, opening throws and the code falls back
                    // to English, again preferring an EN cache file outside the retry pass.
                    json = context.getResources().getAssets().open(assetFile);
                }
                catch (Exception e)
                {
                    assetFile = ("EN").toLowerCase(Locale.ENGLISH) + ".json";
                    cache = new File(context.getCacheDir(), "EN");

                    // An exception from this nested open is not caught here and goes to the outer
                    // catch, like any other load failure.
                    if (cache.exists() && !sParseFailure)
                    {
                        // Get and load from cache.
                        json = new FileInputStream(cache);
                    }
                    else
                    {
                        // Get default and load.
                        json = context.getResources().getAssets().open(assetFile);
                    }
                }
            }

            int n;
            // Reads in 1 KB chunks. read returns -1 only at the end of the stream and may fill
            // fewer than 1024 bytes, so only the first n bytes of each chunk are written.
            byte[] b = new byte[1024];

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((n = json.read(b)) != -1) {
                // The file content must be UTF-16BE; all bytes are collected and then decoded
                // together.
                bytes.write(b, 0, n);
            }
            // The bytes must be UTF-16BE encoded JSON. Text that does not parse as a JSON object
            // after decoding makes the next line throw, which starts the retry path.
            buf.append(new String(bytes.toByteArray(), Charset.forName("UTF-16BE")));

            localData = new JSONObject(buf.toString());

            // Closed here only on success; on failure the catch closes it instead.
            json.close();
        } catch (Exception e) {
            Log.e("String Manager","Strings failed to load");

            if (json != null) {
                try {
                    json.close();
                } catch (Exception ignored) {
                }
            }

            e.printStackTrace();

            // On the first failure, retry once with the cache bypassed. The return skips the fill
            // below, because the nested call has already filled sStringData and reset the flag. On
            // a second failure the flag is already set, so control falls through and fills every
            // entry from the empty localData.
            if(!sParseFailure) {
                sParseFailure = true;
                initManager(context);
                return;
            }
        }

        // Cleared before refilling so that a reload replaces the earlier language rather than
        // appending after it, which would shift every ordinal index.
        sStringData.clear();
        for (ID index : ID.values()) {
            // Missing keys become empty strings, and a non-string JSON value is stored as its text
            // form.
            sStringData.add(localData.optString(index.name(), ""));
        }

        // Reset so that the next call reads a cache copy again when one exists.
        sParseFailure = false;
    }

    /**
     * Returns the loaded text for id. Before initManager has run, the list is empty, and the size
     * check makes this return an empty string instead of throwing.
     */
    public static String getString(ID id) {
        int index = id.ordinal();
        if (index > -1 && index < sStringData.size()) {
            return sStringData.get(index);
        } else {
            return "";
        }
    }

    /**
     * Builds one label per input code, in the same order, by prefixing englishHeader to the
     * localized audio-language name from the loaded strings. Codes match case-insensitively. An
     * unknown code gives the literal Other Language!!! text with the code in parentheses, without
     * the header. For example, header Audio: and codes en, xx give Audio: followed by the
     * audio_english string, then Other Language!!! (xx). Elements must be non-null, since
     * equalsIgnoreCase is called on each.
     */
    public static ArrayList<String> makeLanguageArray(String englishHeader, ArrayList<String> languageArray) {
        ArrayList<String> translationArray = new ArrayList<>();
        for (int i = 0; i < languageArray.size(); i++) {
            String lang = languageArray.get(i);

            // The code-to-name table matches both getTranslationForLanguage overloads. CA maps to
            // audio_spanish and ES to audio_spanish_lam, CN to traditional Mandarin and ZH to
            // simplified Chinese, and PP to audio_portuguese_br. A new language has to be added in
            // all three methods to keep them consistent.
            if (lang.equalsIgnoreCase("AR"))
                translationArray.add(englishHeader + getString(ID.audio_arabic));
            else if (lang.equalsIgnoreCase("CN"))
                translationArray.add(englishHeader + getString(ID.audio_traditional_mandarin));
            else if (lang.equalsIgnoreCase("CS"))
                translationArray.add(englishHeader + getString(ID.audio_czech));
            else if (lang.equalsIgnoreCase("DE"))
                translationArray.add(englishHeader + getString(ID.audio_german));
            else if (lang.equalsIgnoreCase("PL"))
                translationArray.add(englishHeader + getString(ID.audio_polish));
            else if (lang.equalsIgnoreCase("EL"))
                translationArray.add(englishHeader + getString(ID.audio_greek));
            else if (lang.equalsIgnoreCase("EN"))
                translationArray.add(englishHeader + getString(ID.audio_english));
            else if (lang.equalsIgnoreCase("CA"))
                translationArray.add(englishHeader + getString(ID.audio_spanish));
            else if (lang.equalsIgnoreCase("FR"))
                translationArray.add(englishHeader + getString(ID.audio_french));
            else if (lang.equalsIgnoreCase("HI"))
                translationArray.add(englishHeader + getString(ID.audio_hindi));
            else if (lang.equalsIgnoreCase("HU"))
                translationArray.add(englishHeader + getString(ID.audio_hungarian));
            else if (lang.equalsIgnoreCase("ID"))
                translationArray.add(englishHeader + getString(ID.audio_indonesian));
            else if (lang.equalsIgnoreCase("MS"))
                translationArray.add(englishHeader + getString(ID.audio_malay));
            else if (lang.equalsIgnoreCase("NL"))
                translationArray.add(englishHeader + getString(ID.audio_dutch));
            else if (lang.equalsIgnoreCase("NO"))
                translationArray.add(englishHeader + getString(ID.audio_norwegian));
            else if (lang.equalsIgnoreCase("PT"))
                translationArray.add(englishHeader + getString(ID.audio_portuguese));
            else if (lang.equalsIgnoreCase("PP"))
                translationArray.add(englishHeader + getString(ID.audio_portuguese_br));
            else if (lang.equalsIgnoreCase("RU"))
                translationArray.add(englishHeader + getString(ID.audio_russian));
            else if (lang.equalsIgnoreCase("SK"))
                translationArray.add(englishHeader + getString(ID.audio_slovak));
            else if (lang.equalsIgnoreCase("SV"))
                translationArray.add(englishHeader + getString(ID.audio_swedish));
            else if (lang.equalsIgnoreCase("TH"))
                translationArray.add(englishHeader + getString(ID.audio_thai));
            else if (lang.equalsIgnoreCase("TR"))
                translationArray.add(englishHeader + getString(ID.audio_turkish));
            else if (lang.equalsIgnoreCase("ZH"))
                translationArray.add(englishHeader + getString(ID.audio_simplified_chinese));
            else if (lang.equalsIgnoreCase("FI"))
                translationArray.add(englishHeader + getString(ID.audio_finnish));
            else if (lang.equalsIgnoreCase("DA"))
                translationArray.add(englishHeader + getString(ID.audio_danish));
            else if (lang.equalsIgnoreCase("JA"))
                translationArray.add(englishHeader + getString(ID.audio_japanese));
            else if (lang.equalsIgnoreCase("VI"))
                translationArray.add(englishHeader + getString(ID.audio_vietnamese));
            else if (lang.equalsIgnoreCase("IT"))
                translationArray.add(englishHeader + getString(ID.audio_italian));
            else if (lang.equalsIgnoreCase("ES"))
                translationArray.add(englishHeader + getString(ID.audio_spanish_lam));
            else
                translationArray.add("Other Language!!! (" + lang + ")");
        }

        return translationArray;
    }

    /**
     * Returns the localized name of one audio language from the loaded JSON strings. The result is
     * empty before initManager has run or when the key is missing, and unknown codes give the
     * Other Language!!! text. lang must be non-null.
     */
    public static String getTranslationForLanguage(String lang) {
        if (lang.equalsIgnoreCase("AR"))
            return getString(ID.audio_arabic);
        else if (lang.equalsIgnoreCase("CN"))
            return getString(ID.audio_traditional_mandarin);
        else if (lang.equalsIgnoreCase("CS"))
            return getString(ID.audio_czech);
        else if (lang.equalsIgnoreCase("DE"))
            return getString(ID.audio_german);
        else if (lang.equalsIgnoreCase("PL"))
            return getString(ID.audio_polish);
        else if (lang.equalsIgnoreCase("EL"))
            return getString(ID.audio_greek);
        else if (lang.equalsIgnoreCase("EN"))
            return getString(ID.audio_english);
        else if (lang.equalsIgnoreCase("CA"))
            return getString(ID.audio_spanish);
        else if (lang.equalsIgnoreCase("FR"))
            return getString(ID.audio_french);
        else if (lang.equalsIgnoreCase("HI"))
            return getString(ID.audio_hindi);
        else if (lang.equalsIgnoreCase("HU"))
            return getString(ID.audio_hungarian);
        else if (lang.equalsIgnoreCase("ID"))
            return getString(ID.audio_indonesian);
        else if (lang.equalsIgnoreCase("MS"))
            return getString(ID.audio_malay);
        else if (lang.equalsIgnoreCase("NL"))
            return getString(ID.audio_dutch);
        else if (lang.equalsIgnoreCase("NO"))
            return getString(ID.audio_norwegian);
        else if (lang.equalsIgnoreCase("PT"))
            return getString(ID.audio_portuguese);
        else if (lang.equalsIgnoreCase("PP"))
            return getString(ID.audio_portuguese_br);
        else if (lang.equalsIgnoreCase("RU"))
            return getString(ID.audio_russian);
        else if (lang.equalsIgnoreCase("SK"))
            return getString(ID.audio_slovak);
        else if (lang.equalsIgnoreCase("SV"))
            return getString(ID.audio_swedish);
        else if (lang.equalsIgnoreCase("TH"))
            return getString(ID.audio_thai);
        else if (lang.equalsIgnoreCase("TR"))
            return getString(ID.audio_turkish);
        else if (lang.equalsIgnoreCase("ZH"))
            return getString(ID.audio_simplified_chinese);
        else if (lang.equalsIgnoreCase("FI"))
            return getString(ID.audio_finnish);
        else if (lang.equalsIgnoreCase("DA"))
            return getString(ID.audio_danish);
        else if (lang.equalsIgnoreCase("IT"))
            return getString(ID.audio_italian);
        else if (lang.equalsIgnoreCase("JA"))
            return getString(ID.audio_japanese);
        else if (lang.equalsIgnoreCase("VI"))
            return getString(ID.audio_vietnamese);
        else if (lang.equalsIgnoreCase("ES"))
            return getString(ID.audio_spanish_lam);
        else
            return "Other Language!!! (" + lang + ")";

    }

    /**
     * Uses the same code table, but the names come from the app's Android string resources through
     * context. They therefore do not depend on initManager or on the downloaded JSON, and they are
     * available before the first load.
     */
    public static String getTranslationForLanguage(String lang, Context context) {
        if (lang.equalsIgnoreCase("AR"))
            return context.getString(R.string.lang_arabic);
        else if (lang.equalsIgnoreCase("CN"))
            return context.getString(R.string.lang_traditional_mandarin);
        else if (lang.equalsIgnoreCase("CS"))
            return context.getString(R.string.lang_czech);
        else if (lang.equalsIgnoreCase("DE"))
            return context.getString(R.string.lang_german);
        else if (lang.equalsIgnoreCase("PL"))
            return context.getString(R.string.lang_polish);
        else if (lang.equalsIgnoreCase("EL"))
            return context.getString(R.string.lang_greek);
        else if (lang.equalsIgnoreCase("EN"))
            return context.getString(R.string.lang_english);
        else if (lang.equalsIgnoreCase("CA"))
            return context.getString(R.string.lang_spanish);
        else if (lang.equalsIgnoreCase("FR"))
            return context.getString(R.string.lang_french);
        else if (lang.equalsIgnoreCase("HI"))
            return context.getString(R.string.lang_hindi);
        else if (lang.equalsIgnoreCase("HU"))
            return context.getString(R.string.lang_hungarian);
        else if (lang.equalsIgnoreCase("ID"))
            return context.getString(R.string.lang_indonesian);
        else if (lang.equalsIgnoreCase("MS"))
            return context.getString(R.string.lang_malay);
        else if (lang.equalsIgnoreCase("NL"))
            return context.getString(R.string.lang_dutch);
        else if (lang.equalsIgnoreCase("NO"))
            return context.getString(R.string.lang_norwegian);
        else if (lang.equalsIgnoreCase("PT"))
            return context.getString(R.string.lang_portugese);
        else if (lang.equalsIgnoreCase("PP"))
            return context.getString(R.string.lang_portugese_br);
        else if (lang.equalsIgnoreCase("RU"))
            return context.getString(R.string.lang_russian);
        else if (lang.equalsIgnoreCase("SK"))
            return context.getString(R.string.lang_slovak);
        else if (lang.equalsIgnoreCase("SV"))
            return context.getString(R.string.lang_swedish);
        else if (lang.equalsIgnoreCase("TH"))
            return context.getString(R.string.lang_thai);
        else if (lang.equalsIgnoreCase("TR"))
            return context.getString(R.string.lang_turkish);
        else if (lang.equalsIgnoreCase("ZH"))
            return context.getString(R.string.lang_simplified_chinese);
        else if (lang.equalsIgnoreCase("FI"))
            return context.getString(R.string.lang_finnish);
        else if (lang.equalsIgnoreCase("DA"))
            return context.getString(R.string.lang_danish);
        else if (lang.equalsIgnoreCase("IT"))
            return context.getString(R.string.lang_italian);
        else if (lang.equalsIgnoreCase("JA"))
            return context.getString(R.string.lang_japanese);
        else if (lang.equalsIgnoreCase("VI"))
            return context.getString(R.string.lang_vietnamese);
        else if (lang.equalsIgnoreCase("ES"))
            return context.getString(R.string.lang_spanish_lam);
        else
            return "Other Language!!! (" + lang + ")";
    }

    /**
     * Looks up the template for subId and fills in its placeholders with String.format. For
     * example, a template of %s credits left with parameter 3 gives 3 credits left. Before
     * initManager has run, the template is empty, so the result is an empty string.
     */
    public static String formatString(ID subId, String ... parameters) {
        String formatStr = StringManager.getString(subId);
        try {
            // The cast passes the varargs array itself, so each element becomes a separate format
            // argument rather than the array becoming one argument. Extra parameters are ignored
            // by String.format.
            formatStr = String.format(formatStr, (Object[]) parameters);
        } catch (Exception e) {
            // Reached when formatting throws, for example with a %d placeholder given a String, or
            // with fewer parameters than placeholders. The unformatted template is then returned
            // unchanged.
            Log.e("StringManager", "Issue with string ID - " + subId.name());
        }
        return formatStr;
    }
}
