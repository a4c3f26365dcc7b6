/*
 * Every call reads its value afresh from the instance metadata service through the SDK's
 * EC2MetadataUtils, and nothing is cached in this class.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.util.EC2MetadataUtils;

/**
 * This machine as seen through the EC2 instance metadata service.
 */
public class Ec2MetadataInstance implements AwsEc2Instance {
    @Override
    public String getInstanceIp() {
        return EC2MetadataUtils.getData("/latest/meta-data/public-ipv4");
    }

    @Override
    public String getAvailabilityZone() {
        return EC2MetadataUtils.getAvailabilityZone();
    }

    @Override
    public String getInstanceId() {
        return EC2MetadataUtils.getInstanceId();
    }
}
