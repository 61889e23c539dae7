// Stand-in for the BCEL form of the GlassFish ORB's stub factory,
// com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl, deliberately without the members that
// StubFactoryCodegenImplCBP patches and uses (classData, getStubClass): it shows a processor whose target
// members are absent, which logs the failure and leaves the class to load unchanged.
package com.sun.corba.ee.impl.presentation.rmi.bcel;

public class StubFactoryBCELImpl {
}
