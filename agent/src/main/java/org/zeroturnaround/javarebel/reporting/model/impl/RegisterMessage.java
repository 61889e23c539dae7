/*
 * Builds the register report from license and user metadata followed by the JVM and OS system
 * values, without inherited statistics. The message id is the license e-mail.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage extends ReportMessage
{

  public RegisterMessage(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata)
  {
    super("register", MessageType.Register, info, userMetadata, jRebelMetadata);
  }

  @Override
  protected ValueCollection loadValues()
  {
    // The system values are merged last, so they would override any same-named register key.
    return ValueCollection.merge(registerValues(), systemPropertyValues());
  }

  private ValueCollection registerValues()
  {
    ValueCollection values = new ValueCollection();
    // getId throws NoEmailException when the license has no e-mail, so loading these values fails
    // as well.
    values.add("email", getId());
    // A null uid is sent as "UNKNOWN".
    values.add("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
    values.add("guid", info.getGuid());
    // Package.getSpecificationVersion returns null when the manifest does not declare one, and
    // null is then stored as the value.
    values.add("jrebel-version", RegisterMessage.class.getPackage().getSpecificationVersion());
    values.add("ide", userMetadata.ide);
    values.add("ide-product", userMetadata.ideProduct);
    values.add("ide-version", userMetadata.ideVersion);
    values.add("ide-plugin-version", userMetadata.idePluginVersion);
    values.add("user-name", userMetadata.rebelUser);
    return values;
  }

  // the id of a register message is the license e-mail
  @Override
  public String getId()
  {
    if (info.getEMail() != null)
    {
      return info.getEMail();
    }
    else
      throw new NoEmailException();
  }

}
