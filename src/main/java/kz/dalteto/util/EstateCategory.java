/*
 * Names the estate categories as string constants, grouped by the word after the hyphen, with four
 * constants per group.
 */
package kz.dalteto.util;

/**
 * The values match the keys of CategoryHelper.sEstateKeys one for one, so each constant can look
 * up a localized title. A constant's name and its value are not always spelled alike; for example,
 * KUPLU_DOM holds "kuplyu-dom". Code should use the constant, not a string built from its name.
 */
public interface EstateCategory {
    String PRODAM_KVARTIRY = "prodam-kvartiru";
    String SDAM_KVARTIRY = "sdam-kvartiru";
    String KUPLU_KVARTIRY = "kuplu-kvartiru";
    String SNIMU_KVARTIRY = "snimu-kvartiru";

    String PRODAM_DOM = "prodam-dom";
    String SDAM_DOM = "sdam-dom";
    String KUPLU_DOM = "kuplyu-dom";
    String SNIMU_DOM = "snimu-dom";

    String PRODAM_KOMNATU = "prodam-komnatu";
    String SDAM_KOMNATU = "sdam-komnatu";
    String KUPLU_KOMNATU = "kuplyu-komnatu";
    String SNIMU_KOMNATU = "snimu-komnatu";

    String PRODAM_UCHASTOK = "prodam-uchastok";
    String SDAM_UCHASTOK = "sdam-uchastok";
    String KUPLU_UCHASTOK = "kuplyu-uchastok";
    String SNIMU_UCHASTOK = "snimu-uchastok";

    String PRODAM_OFIS = "prodam-ofis";
    String SDAM_OFIS = "sdam-ofis";
    String KUPLU_OFIS = "kuplyu-ofis";
    String SNIMU_OFIS = "snimu-ofis";

    String PRODAM_ZDANIE = "prodam-zdanie";
    String SNIMU_ZDANIE = "snimuu-zdanie";
    String SDAM_ZDANIE = "sdam-zdanie";
    String KUPLU_ZDANIE = "kuplyu-zdanie";

    String PRODAM_MAGAZIN = "prodam-magazin";
    String SDAM_MAGAZIN = "sdam-magazin";
    String KUPLU_MAGAZIN = "kuplyu-magazin";
    String SNIMU_MAGAZIN = "snimu-magazin";

    String PRODAM_PROMBAZU = "prodam-prombazu";
    String SDAM_PROMBAZU = "sdam-prombazu";
    String KUPLU_PROMBAZU = "kuplyu-prombazu";
    String SNIMU_PROMBAZU = "snimu-prombazu";

    String PRODAM_PROCHEE = "prodam-prochee";
    String SDAM_PROCHEE = "sdam-prochee";
    String SNIMU_PROCHEE = "snimu-prochee";
    String KUPLU_PROCHEE = "kuplyu-prochee";
}
