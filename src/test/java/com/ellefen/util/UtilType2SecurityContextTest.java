/*
 * Outside Windows, asks for a type-2 security context in two ways: through
 * UtilSecurityContextCreator, and by constructing UtilType2SecurityContextUsingReference with the
 * negotiate package. Each must throw UtilException with reason 1037, and the first must also carry
 * the localized message for 1037 filled in with the library's file name.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

/**
 * SSPI: this machine has no Windows DLL, so both ways of calling it stop at the DLL load with 1037.
 */
@DisabledOnOs(OS.WINDOWS)
class UtilType2SecurityContextTest {

    @Test
    void dllLoadFailsWith1037() {
        // The file name is the interface's library name plus ".dll", the form in which the
        // expected message names the library.
        String dll = new UtilType2DLLInterface().getLibraryName() + ".dll";

        // Through the class that SingletonUtilClassloader defines, called by reflection.
        UtilException e = assertThrows(UtilException.class,
                () -> UtilSecurityContextCreator.createType2SecurityContext("MSSQLSvc/localhost", "EXAMPLE"));
        assertEquals(1037, e.getReason());
        assertEquals(UtilException.getLocalizedReason(1037, dll), e.getMessage());

        // Through the class itself.
        e = assertThrows(UtilException.class,
                () -> new UtilType2SecurityContextUsingReference("MSSQLSvc/localhost", UtilType2SecurityContext.SECURITY_PACKAGE_NEGOTIATE, null));
        // Only the reason is compared here, since the message text was already checked on the
        // first path.
        assertEquals(1037, e.getReason());
    }
}
