"""Stand-in game server, push route: registertoken stores the device's push token against the user."""
from server import log, reply, route, store


@route("/api/v5/registertoken", methods=("POST",), auth=True)
def register_token(req):
    """phonenumber is the user's identity (DashboardActivity) or the number without its country code
    (MyFirebaseInstanceIdService); the token may come empty or as "null" before the device has one."""
    phone, token = req.form.get("phonenumber", ""), req.form.get("devicetoken", "")
    user = req.user
    if phone not in (user["identity"], user.get("phonenumber")):
        return reply(False, "Nieprawidłowy numer telefonu")
    if token in ("", "null"):
        return reply(False, "Brak tokenu urządzenia")
    with store.lock:
        user["devicetoken"] = token
        user["android"] = req.form.get("android", "")
    log("devicetoken for %s: %s (was %s)" % (user["identity"], token, req.form.get("olddevicetoken", "") or "-"))
    return reply(True, "")
