package com.evririo.lockscreen.plugins.external;

import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.start.server.recommender.model.ExternalPluginSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored external plugin setters, as they are kept in JSON.
 */
public class ExternalPluginSetters implements KeepClass {

    private List<ExternalPluginSetter> members = new ArrayList<>();

    public List<ExternalPluginSetter> getMembers() {
        return members == null ? new ArrayList<ExternalPluginSetter>() : members;
    }

    public void setMembers(List<ExternalPluginSetter> members) {
        this.members = members;
    }
}
