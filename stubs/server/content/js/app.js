// The app calls this when the WebView refuses file:// cookies.
function SetCookie(name, value) {
    document.cookie = name + "=" + encodeURIComponent(value) + "; path=/";
}

function showRoute() {
    document.getElementById("route").textContent = location.hash.substring(1) || "/";
}

window.addEventListener("hashchange", showRoute);
