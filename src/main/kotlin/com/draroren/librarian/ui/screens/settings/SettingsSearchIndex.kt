/*
 * Holds a fixed, in-memory list of settings search entries that the settings search can query;
 * nothing here filters, ranks or navigates by itself. Each entry pairs a string id with a
 * navigation route and a list of English and Spanish keywords, including multi-word phrases such
 * as "sign in" or "cerrar sesion". An entry can point to its parent by id, so results can be
 * grouped under a category. Because the list is an object property built once at initialisation,
 * every caller reads the same instance, and it keeps its declaration order.
 */
package com.draroren.librarian.ui.screens.settings

/**
 * Static search corpus for the settings search.
 *
 * Each entry points at a settings route; entries for individual settings
 * append a `?focus=<id>` query param so the target screen can locate the
 * matching setting. Top-level category entries have no parent category.
 *
 * Entry naming mostly follows `settings_<section>_<item>` so results read
 * sensibly.
 */
object SettingsSearchIndex {

    /**
     * Routes are a base screen name, optionally followed by ?focus=, so
     * "settings_playback?focus=defaultSpeed" opens the playback screen with focus id defaultSpeed.
     * Entries such as theme_browser, font_picker and blocked_items carry no focus part and open a
     * screen as a whole. Two entries share the route backend_detail/DRAROREN_SERVER and differ
     * only by id and keywords. Parents are matched by id string rather than list position, so a
     * child can come before its parent: the date and time entries appear ahead of
     * settings_category_about. Nesting can also go two levels deep:
     * settings_large_scrub_bar_letters → font_picker_title → look_and_feel_title.
     */
    val entries: List<SettingsSearchEntry> = listOf(
        // ── About: date & time ───────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_date_format",
            route = "settings_about?focus=dateFormat",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("date", "format", "calendar", "fecha", "formato", "calendario"),
        ),
        SettingsSearchEntry(
            entryId = "settings_time_format",
            route = "settings_about?focus=timeFormat",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("time", "24 hour", "12 hour", "clock", "hora", "reloj"),
        ),
        SettingsSearchEntry(
            entryId = "settings_week_start",
            route = "settings_about?focus=weekStart",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("week", "monday", "sunday", "weekend", "semana", "lunes", "domingo"),
        ),

        // ── Account & Sync ───────────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_category_account",
            route = "settings_account",
            keywords = listOf("account", "sync", "login", "sign in", "backend", "cuenta", "sesión", "inicio de sesión", "sincronización"),
        ),
        SettingsSearchEntry(
            entryId = "settings_connected_services",
            route = "settings_account?focus=connectedServices",
            parentCategoryEntryId = "settings_category_account",
            keywords = listOf("google", "drive", "dropbox", "plex", "audiobookshelf", "jellyfin", "server", "library source", "servicios", "biblioteca"),
        ),
        SettingsSearchEntry(
            entryId = "settings_auto_sync",
            route = "settings_account?focus=autoSync",
            parentCategoryEntryId = "settings_category_account",
            keywords = listOf("sync", "synchronize", "automatic", "background", "sincronizar", "automático"),
        ),
        SettingsSearchEntry(
            entryId = "settings_sync_interval",
            route = "settings_account?focus=syncInterval",
            parentCategoryEntryId = "settings_category_account",
            keywords = listOf("sync", "interval", "minutes", "frequency", "cada cuanto", "frecuencia"),
        ),
        SettingsSearchEntry(
            entryId = "settings_device_name",
            route = "settings_account?focus=deviceName",
            parentCategoryEntryId = "settings_category_account",
            keywords = listOf("device", "name", "phone", "tablet", "dispositivo", "nombre"),
        ),

        // ── Playback ─────────────────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_auto_lock_controls",
            route = "settings_playback?focus=autoLock",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("lock", "jump lock", "controls", "timeout", "auto", "bloqueo", "controles"),
        ),
        SettingsSearchEntry(
            entryId = "settings_default_speed",
            route = "settings_playback?focus=defaultSpeed",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("speed", "default", "rate", "startup", "velocidad", "por defecto"),
        ),
        SettingsSearchEntry(
            entryId = "settings_rewind_on_resume",
            route = "settings_playback?focus=rewindResume",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("rewind", "resume", "back", "replay", "retroceder", "reanudar", "reiniciar"),
        ),
        SettingsSearchEntry(
            entryId = "settings_auto_start",
            route = "settings_playback?focus=autoStart",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("autoplay", "auto start", "resume", "begin playback", "reproduccion automatica", "iniciar"),
        ),
        SettingsSearchEntry(
            entryId = "settings_shake_gesture",
            route = "settings_playback?focus=shakeGesture",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("shake", "gesture", "motion", "sleep timer", "extend", "agitar", "movimiento"),
        ),
        SettingsSearchEntry(
            entryId = "settings_bluetooth_headset",
            route = "settings_playback?focus=bluetooth",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("bluetooth", "headset", "headphones", "earbuds", "button", "manual", "audifonos", "auriculares"),
        ),

        // ── Audio ────────────────────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_skip_silences",
            route = "settings_audio?focus=skipSilences",
            parentCategoryEntryId = "settings_category_audio",
            keywords = listOf("silence", "skip", "quiet", "gap", "silencio", "saltar"),
        ),
        SettingsSearchEntry(
            entryId = "settings_voice_boost",
            route = "settings_audio?focus=voiceBoost",
            parentCategoryEntryId = "settings_category_audio",
            keywords = listOf("voice", "volume", "boost", "loud", "narrator", "voz", "volumen"),
        ),
        SettingsSearchEntry(
            entryId = "settings_eq",
            route = "settings_audio?focus=equalizer",
            parentCategoryEntryId = "settings_category_audio",
            keywords = listOf("equalizer", "eq", "bass", "treble", "sound", "audio", "music", "ecualizador", "graves", "agudos"),
        ),

        // ── Look & Feel (its own top-level entry) ────────────────────────
        SettingsSearchEntry(
            entryId = "look_and_feel_title",
            route = "look_and_feel",
            keywords = listOf("skin", "player layout", "look", "feel", "apariencia", "aspecto", "piel"),
        ),
        SettingsSearchEntry(
            entryId = "settings_light_dark_mode",
            route = "theme_browser?focus=themePreference",
            parentCategoryEntryId = "look_and_feel_title",
            keywords = listOf("theme", "dark", "light", "night", "day", "black", "modo", "oscuro", "claro", "noche", "dia"),
        ),
        SettingsSearchEntry(
            entryId = "settings_color_palette",
            route = "theme_browser",
            parentCategoryEntryId = "look_and_feel_title",
            keywords = listOf("color", "palette", "accent", "custom theme", "colores", "paleta"),
        ),
        SettingsSearchEntry(
            entryId = "settings_font_size",
            route = "font_picker?focus=fontSize",
            parentCategoryEntryId = "look_and_feel_title",
            keywords = listOf("font", "size", "text", "reading", "lettering", "tamano", "letra", "texto"),
        ),

        // ── Font Picker ──────────────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "font_picker_title",
            route = "font_picker",
            parentCategoryEntryId = "look_and_feel_title",
            keywords = listOf("font", "family", "typeface", "google fonts", "custom font", "tipografia", "fuente"),
        ),
        SettingsSearchEntry(
            entryId = "settings_large_scrub_bar_letters",
            route = "font_picker?focus=scrubLetters",
            parentCategoryEntryId = "font_picker_title",
            keywords = listOf("scrub", "scroll", "fast scroll", "letters", "alphabet", "index", "deslizar", "letras"),
        ),

        // ── UI Config (nav bar position + player backgrounds) ────────────
        SettingsSearchEntry(
            entryId = "ui_config_nav_position",
            route = "look_and_feel?focus=navBar",
            parentCategoryEntryId = "look_and_feel_title",
            keywords = listOf("navigation", "bar", "bottom", "side", "placement", "navbar", "posicion", "barra"),
        ),
        SettingsSearchEntry(
            entryId = "look_and_feel_background_title",
            route = "look_and_feel?focus=playerBackground",
            parentCategoryEntryId = "look_and_feel_title",
            keywords = listOf("background", "wallpaper", "image", "cover art", "fondo", "imagen"),
        ),

        // ── Downloads & Library ──────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_category_downloads",
            route = "settings_downloads",
            keywords = listOf("downloads", "library", "storage", "descargas", "biblioteca"),
        ),
        SettingsSearchEntry(
            entryId = "settings_wifi_only",
            route = "settings_downloads?focus=wifiOnly",
            parentCategoryEntryId = "settings_category_downloads",
            keywords = listOf("wifi", "wi-fi", "network", "cellular", "data", "mobile", "solo wifi", "datos"),
        ),
        SettingsSearchEntry(
            entryId = "settings_auto_download_series",
            route = "settings_downloads?focus=autoDownloadSeries",
            parentCategoryEntryId = "settings_category_downloads",
            keywords = listOf("download", "auto", "series", "next book", "automatica", "descargar", "serie"),
        ),
        SettingsSearchEntry(
            entryId = "settings_favorite_auto_action",
            route = "settings_downloads?focus=favoriteAutoAction",
            parentCategoryEntryId = "settings_category_downloads",
            keywords = listOf("favorite", "heart", "star", "action", "favorito", "accion"),
        ),
        SettingsSearchEntry(
            entryId = "settings_random_follows_series",
            route = "settings_playback?focus=randomFollowsSeries",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("random", "shuffle", "series", "aleatorio", "mezcla"),
        ),
        SettingsSearchEntry(
            entryId = "settings_prefer_in_app_file_viewer",
            route = "settings_downloads?focus=preferInAppFileViewer",
            parentCategoryEntryId = "settings_category_downloads",
            keywords = listOf("pdf", "ebook", "epub", "companion", "viewer", "open file", "visor", "archivo"),
        ),
        SettingsSearchEntry(
            entryId = "tag_filters_title",
            route = "settings_downloads?focus=tagFilters",
            parentCategoryEntryId = "settings_category_downloads",
            keywords = listOf("tag", "filter", "block", "content", "etiqueta", "filtro", "contenido"),
        ),
        SettingsSearchEntry(
            entryId = "settings_local_folder",
            route = "settings_downloads?focus=localFolder",
            parentCategoryEntryId = "settings_category_downloads",
            keywords = listOf("folder", "storage", "path", "directory", "location", "carpeta", "almacenamiento", "ruta"),
        ),
        SettingsSearchEntry(
            entryId = "settings_battery_optimization",
            route = "settings_playback?focus=batteryOptimization",
            parentCategoryEntryId = "settings_category_playback",
            keywords = listOf("battery", "doze", "background", "optimization", "bateria", "segundo plano"),
        ),
        SettingsSearchEntry(
            entryId = "blocked_items_title",
            route = "blocked_items",
            keywords = listOf("block", "blocked", "hidden", "unwanted", "author", "series", "bloqueado", "oculto"),
        ),

        // ── Automation & Integrations ────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_automation_intents",
            route = "settings_integrations?focus=automationIntents",
            parentCategoryEntryId = "settings_category_integrations",
            keywords = listOf("intent", "automation", "tasker", "broadcast", "macro", "widget", "automatizacion"),
        ),
        SettingsSearchEntry(
            entryId = "settings_keep_media_controls",
            route = "settings_integrations?focus=keepMediaControls",
            parentCategoryEntryId = "settings_category_integrations",
            keywords = listOf("media controls", "notification", "handoff", "resume player", "notification", "controles multimedia"),
        ),

        // ── Notifications ────────────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_category_notifications",
            route = "settings_notifications",
            keywords = listOf("notification", "banner", "alert", "notificacion", "aviso"),
        ),
        SettingsSearchEntry(
            entryId = "settings_enable_notifications",
            route = "settings_notifications?focus=enableNotifications",
            parentCategoryEntryId = "settings_category_notifications",
            keywords = listOf("notification", "now playing", "media", "permission", "notificacion", "activar"),
        ),
        SettingsSearchEntry(
            entryId = "settings_in_app_badge_notifications",
            route = "settings_notifications?focus=badgeNotifications",
            parentCategoryEntryId = "settings_category_notifications",
            keywords = listOf("badge", "in app", "pop up", "medal", "insignia"),
        ),

        // ── About & Privacy ──────────────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_category_about",
            route = "settings_about",
            keywords = listOf("about", "version", "privacy", "terms", "acerca"),
        ),
        SettingsSearchEntry(
            entryId = "settings_about",
            route = "settings_about?focus=versionInfo",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("version", "build", "commit", "debug", "build info", "version"),
        ),
        SettingsSearchEntry(
            entryId = "settings_privacy_policy",
            route = "settings_about?focus=legal",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("privacy", "policy", "terms", "legal", "data", "privacidad", "terminos", "legal"),
        ),
        SettingsSearchEntry(
            entryId = "settings_clear_data",
            route = "settings_about?focus=clearData",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("reset", "clear", "delete data", "defaults", "wipe", "restablecer", "borrar"),
        ),

        // ── Account (destructive actions live on the backend detail) ─────
        SettingsSearchEntry(
            entryId = "settings_logout",
            route = "backend_detail/DRAROREN_SERVER",
            parentCategoryEntryId = "settings_category_account",
            keywords = listOf("logout", "sign out", "account", "cerrar sesion", "desconectar"),
        ),
        SettingsSearchEntry(
            entryId = "settings_delete_account_dialog_title",
            route = "backend_detail/DRAROREN_SERVER",
            parentCategoryEntryId = "settings_category_account",
            keywords = listOf("delete", "remove", "account", "erase", "eliminar", "borrar", "cuenta"),
        ),

        // ── Developer & Diagnostics ──────────────────────────────────────
        SettingsSearchEntry(
            entryId = "settings_category_diagnostics",
            route = "settings_diagnostics",
            keywords = listOf("diagnostics", "developer", "debug", "logs", "log", "crash", "request", "tramitacion", "desarrollador", "registros"),
        ),
        SettingsSearchEntry(
            entryId = "settings_log_viewer",
            route = "settings_diagnostics?focus=logViewer",
            parentCategoryEntryId = "settings_category_diagnostics",
            keywords = listOf("log", "logs", "viewer", "crash", "debug", "registro"),
        ),
        SettingsSearchEntry(
            entryId = "settings_request_tracker",
            route = "settings_diagnostics?focus=requestTracker",
            parentCategoryEntryId = "settings_category_diagnostics",
            keywords = listOf("request", "api", "http", "network", "peticion", "red"),
        ),
        SettingsSearchEntry(
            entryId = "settings_heartbeat_log",
            route = "settings_diagnostics?focus=heartbeatLog",
            parentCategoryEntryId = "settings_category_diagnostics",
            keywords = listOf("heartbeat", "service", "health", "latido"),
        ),
        SettingsSearchEntry(
            entryId = "settings_show_ftue",
            route = "settings_about?focus=showFtue",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("tour", "first run", "onboarding", "tutorial", "recorrido"),
        ),
        SettingsSearchEntry(
            entryId = "settings_diag_pending",
            route = "settings_about?focus=pendingEdits",
            parentCategoryEntryId = "settings_category_about",
            keywords = listOf("pending", "edit", "contribution", "submission", "pendiente", "edicion"),
        ),
        SettingsSearchEntry(
            entryId = "settings_sync_section",
            route = "settings_diagnostics?focus=syncDiagnostics",
            parentCategoryEntryId = "settings_category_diagnostics",
            keywords = listOf("sync", "history", "events", "sincronizacion", "historial", "eventos"),
        ),
    )
}
