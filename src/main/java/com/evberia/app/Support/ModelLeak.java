/*
 * Data holder for one leak and its repair details, with public fields read and written directly;
 * the Boolean, Double and String fields stay null until set.
 */
package com.evberia.app.Support;

import java.util.ArrayList;
import java.util.List;

public class ModelLeak {
    public Long leakId;
    public String leakDescription;
    public String materialDescription;
    public String location;
    public Double flow;
    public Double  pressure;
    public int dB;
    public Double monthlyLeakCost;
    public Boolean repairable;
    public Boolean isrepairabledefined;
    public Boolean defined;


    public String repairedBy;
    public String repairedAt;
    public String repairDescription;
    public String repairMaterial;
    public int repairTime;
    public int actualRepairTime;
    public Double repairMaterialCost;
    public Double repairCost;


    /**
     * imageS holds image names joined by underscores, and voiceS names an mp3;
     * LeakPreviewArrayadapter builds file paths from both.
     */
    public String imageS;
    public String voiceS;
    public List<Long> images = new ArrayList<Long>();
    public String verifiedBy;
}
