package app.web;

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
        TuplesKt.to("/repos", 2131230998),
        TuplesKt.to("/search", 2131230999),
        TuplesKt.to("/ai-assistant", 2131230996),
        TuplesKt.to("/settings", 2131231000),
        TuplesKt.to("/", 2131230997)
    );

}
