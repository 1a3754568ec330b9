/*
 * Turns a server response into Experience objects and looks them up by type. Each entry of the
 * response's "payloads" array is built as the Experience subclass matching its "type" string, in
 * array order. Callers pass the resulting list to returnExperienceOfType to pick one kind.
 */
package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.model.AlertExp;
import com.jalbelor.footmarkssdk.model.CustomExp;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.model.HtmlExp;
import com.jalbelor.footmarkssdk.model.ImageExp;
import com.jalbelor.footmarkssdk.model.UrlExp;
import com.jalbelor.footmarkssdk.model.VideoExp;
import com.jalbelor.footmarkssdk.utils.ExperienceType;
import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the {@link Experience} responses returned by the server.
 */

public class ExperienceManager {

    private static int called = 0;

    /**
     * A null response yields null rather than an empty list; otherwise the result has one entry
     * per payload.
     */
    public List<Experience> handleExpResponse(JsonObject resp) {
        if (resp == null) return null;
        return returnExperiencesForResp(resp);
    }

    /**
     * Compares type strings case-insensitively and returns the first match in list order, or null
     * when nothing matches, including for an empty list.
     */
    public Experience returnExperienceOfType(ExperienceType expType, List<Experience> array) {
        for (Experience exp : array) {
            if (exp.getType().getType().equalsIgnoreCase(expType.getType())) {
                return exp;
            }
        }
        return null;
    }

    private List<Experience> returnExperiencesForResp(JsonObject resp) {
        List<Experience> returnArray = new ArrayList<Experience>();
        // Each element of "payloads" is read as a JSON object.
        JsonArray expArray = resp.getAsJsonArray("payloads");
        for (int x=0;x<expArray.size();x++) {
            JsonElement elem = expArray.get(x);
            JsonObject obj = elem.getAsJsonObject();
            Experience exp = returnCorrectExp(obj);
            returnArray.add(exp);
        }
        return returnArray;
    }

    /**
     * Unmatched or unknown type strings fall through to a plain Experience built from the same
     * JSON, so every payload yields an object.
     */
    private Experience returnCorrectExp(JsonObject expDesc) {
        ExperienceType experienceType = Experience.getExpTypeForString(Utils.getStringElem(expDesc, "type"));
        if (experienceType == ExperienceType.ExperienceTypeVideo) {
            return new VideoExp(expDesc);
        } else if (experienceType == ExperienceType.ExperienceTypeAlert) {
            return new AlertExp(expDesc);
        } else if (experienceType == ExperienceType.ExperienceTypeImage) {
            return new ImageExp(expDesc);
        } else if (experienceType == ExperienceType.ExperienceTypeHtml) {
            return new HtmlExp(expDesc);
        } else if (experienceType == ExperienceType.ExperienceTypeUrl) {
            return new UrlExp(expDesc);
        } else if (experienceType == ExperienceType.ExperienceTypeCustom) {
            return new CustomExp(expDesc);
        }
        return new Experience(expDesc);
    }
}
