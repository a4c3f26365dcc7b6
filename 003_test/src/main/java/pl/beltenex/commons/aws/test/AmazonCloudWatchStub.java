/*
 * Accepts CloudWatch alarm enable and disable calls and returns empty results; no state is read or
 * changed, so the stored AwsCloud and region go unused by these methods.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.regions.Region;
import com.amazonaws.services.cloudwatch.AbstractAmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.DisableAlarmActionsRequest;
import com.amazonaws.services.cloudwatch.model.DisableAlarmActionsResult;
import com.amazonaws.services.cloudwatch.model.EnableAlarmActionsRequest;
import com.amazonaws.services.cloudwatch.model.EnableAlarmActionsResult;

public class AmazonCloudWatchStub extends AbstractAmazonCloudWatch {
  private final AwsCloud awsCloud;
  private Region region;

  public AmazonCloudWatchStub(AwsCloud awsCloud) {
    this.awsCloud = awsCloud;
  }

  @Override
  public DisableAlarmActionsResult disableAlarmActions(DisableAlarmActionsRequest request) {
    return new DisableAlarmActionsResult();
  }

  @Override
  public EnableAlarmActionsResult enableAlarmActions(EnableAlarmActionsRequest request) {
    return new EnableAlarmActionsResult();
  }

  public void setRegion(Region region) {
    this.region = region;
  }
}
