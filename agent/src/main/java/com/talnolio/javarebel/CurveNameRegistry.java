/*
 * Maps curve names to CurveIdentifier constants and back, using two Hashtables filled once in the
 * static block with nine names. getCurveParameters does not use these maps and asks CurveTables
 * directly.
 */
package com.talnolio.javarebel;

import java.util.Hashtable;

public class CurveNameRegistry {
    static final Hashtable curvesByName = new Hashtable();
    static final Hashtable namesByCurve = new Hashtable();

    /**
     * Fills both tables, so a name is found from its curve and a curve from its name. Registering
     * a name twice replaces its curve but leaves the old reverse entry.
     */
    static void registerCurve(String name, CurveIdentifier curve) {
        curvesByName.put(name, curve);
        namesByCurve.put(curve, name);
    }

    /*
     * NIST curve names
     */
    static {
        registerCurve("B-571", CurveConstants.B_571);
        registerCurve("B-409", CurveConstants.B_409);
        registerCurve("B-283", CurveConstants.B_283);
        registerCurve("B-233", CurveConstants.B_233);
        registerCurve("B-163", CurveConstants.B_163);

        registerCurve("P-521", CurveConstants.P_521);
        registerCurve("P-256", CurveConstants.P_256);
        registerCurve("P-224", CurveConstants.P_224);
        registerCurve("P-384", CurveConstants.P_384);
    }

    public static CurveParameters getCurveParameters(CurveIdentifier curve) {
        return CurveTables.getParameters(curve);
    }
}
