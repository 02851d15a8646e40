/*
 * Gives the Unity game its entry points and keeps the current role's fields. In this base, login,
 * logout, pay and exit only log their call under the selnelia tag. Role creation and player
 * updates merge role JSON into the fields.
 */
package com.selnelia.common;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** The game's activity: the Unity game calls its public methods and hands it the role data. */
public class CommonActivityWithJPush extends UnityPlayerActivity {
    /** The game server's login check, on the host of the pay order. */
    protected String httpUrl = "http://pay.game.example/cq2/payBXa4/check_login";
    /**
     * Role fields start empty and keep their last value until role JSON or a level update replaces
     * them.
     */
    protected String roleId = "";
    protected String roleName = "";
    protected String roleLevel = "";
    protected String roleCTime = "";
    protected String zoneId = "";
    protected String zoneName = "";

    public void Login() {
        Print("Login");
    }

    public void LoginOut() {
        Print("LoginOut");
    }

    public void Pay(String payInfo) {
        Print("Pay:" + payInfo);
    }

    public void Exit() {
        Print("Exit");
    }

    public void CreateRole(String roleData) {
        setRoleData(roleData);
    }

    public void UpdateLevel(int level) {
        // The level is stored as decimal text, so 7 becomes "7", the same form the JSON fields
        // use.
        roleLevel = String.valueOf(level);
    }

    public void UpdatePlayerInfo(String playerInfo) {
        setRoleData(playerInfo);
    }

    public void Print(String message) {
        Log.i("selnelia", message);
    }

    private void setRoleData(String roleData) {
        try {
            JSONObject role = new JSONObject(roleData);
            // A key that is absent from the JSON keeps the field's previous value, so
            // {"roleName":"X"} changes only the name.
            roleId = role.optString("roleId", roleId);
            roleName = role.optString("roleName", roleName);
            roleLevel = role.optString("roleLevel", roleLevel);
            roleCTime = role.optString("roleCTime", roleCTime);
            zoneId = role.optString("zoneId", zoneId);
            zoneName = role.optString("zoneName", zoneName);
        } catch (JSONException e) {
            // Text that is not a JSON object leaves every field as it was.
            Print("role data unreadable: " + roleData);
        }
    }
}
