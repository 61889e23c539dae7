/*
 * Field-access editor that wraps every write to a field named result, logging non-null, non-empty
 * values with a fixed prefix; reads and other fields are left alone.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class ResultWriteEditor extends ExprEditor {

  private final CompilerForJDTCBP owner;

  ResultWriteEditor(CompilerForJDTCBP owner) throws CannotCompileException {
    this.owner = owner;
  }

  // Logs non-empty values written to the "result" field
  public void edit(FieldAccess f) throws CannotCompileException {
    if ("result".equals(f.getFieldName()) && f.isWriter()) {
      // $proceed($1) performs the original store, so null and empty values are still written, just
      // not logged.
      f.replace("{" +
          "  if ($1 != null && !\"\".equals($1))" +
          "    LoggerFactory.getInstance().log(\"<Weblogic-CompilerForJDT>: \" + $1);" +
          "  $proceed($1);" +
          "}");
    }
  }
}
