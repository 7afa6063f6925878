// The page script. The build packs it as assets/base.min.jsa, and VehicleWebViewClient injects it
// into every page that the WebView finishes. On base.html it starts the lookup on the RC site that
// the page names; on the site's page it hands the details, or the site's message, to the app.
(function () {
    var site = document.querySelector('meta[name="rc-site"]');
    if (site) {
        var search = JSON.parse(JsInterface.getSearchObject());
        var url = site.content + '?reg1=' + encodeURIComponent(search.reg1) +
            '&reg2=' + encodeURIComponent(search.reg2);
        JsInterface.showLog('Looking up ' + url);
        JsInterface.loadPage(url);
        return;
    }
    var error = document.getElementById('error');
    if (error) {
        JsInterface.onDetailsResponse(JSON.stringify({error: error.textContent}));
        return;
    }
    var keys = ['owner_name', 'model', 'vehicle_class', 'reg_date', 'rto', 'fuel_type', 'chassis',
        'engine_no', 'insurance', 'fitness_upto'];
    var details = {};
    for (var i = 0; i < keys.length; i++) {
        var cell = document.getElementById(keys[i]);
        if (cell) details[keys[i]] = cell.textContent;
    }
    JsInterface.onDetailsResponse(JSON.stringify(details));
})();
