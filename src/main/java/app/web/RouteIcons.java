package app.web;

import com.github.manager.R;

import java.util.LinkedHashMap;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * 路由资源映射
 * 为每个路由分配对应的资源ID
 */
public abstract class RouteIcons {

    /** Map<String, Integer> ROUTE_ICONS */
    public static final LinkedHashMap<String, Integer> ROUTE_ICONS = MapsKt.linkedMapOf(
        TuplesKt.to("/repos", R.id.nav_repos),
        TuplesKt.to("/search", R.id.nav_search),
        TuplesKt.to("/ai-assistant", R.id.nav_ai),
        TuplesKt.to("/settings", R.id.nav_settings),
        TuplesKt.to("/", R.id.nav_home)
    );

}
