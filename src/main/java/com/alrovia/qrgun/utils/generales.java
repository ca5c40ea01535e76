package com.alrovia.qrgun.utils;

import java.text.Normalizer;

public class generales {

    /**
     * Accents are dropped and any other character that is not a letter, digit, '_', '-' or '.'
     * becomes '_': "Gala Año 1/2" gives "Gala_Ano_1_2".
     */
    public static String reemplazarCaracteresEspeciales(String texto) {
        String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // ASCII letters and digits survive; a letter with no plain base under NFD, such as 'ß',
        // becomes '_'. A null text throws.
        return sinAcentos.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
