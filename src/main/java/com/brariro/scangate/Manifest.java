package com.brariro.scangate;

public final class Manifest {

    /**
     * Holds the permission name only; nothing here declares or checks it.
     */
    public static final class permission {
        /** Berechtigung für das Lizenz-Verzeichnis der NeoOffice-Apps. */
        public static final String NEOOFFICE_LICENSE =
                "com.brariro.permission.NEOOFFICE_LICENSE";
    }
}
