/*
 * Answers region, zone and id questions from one AwsEc2Instance, deriving the region from the zone
 * and passing zone and id through unchanged.
 */
package pl.beltenex.commons.aws;

public class EC2InstanceMetaDataProvider implements RegionProvider, ZoneProvider, IdProvider {
    private final AwsEc2Instance instance;

    public EC2InstanceMetaDataProvider(AwsEc2Instance instance) {
        this.instance = instance;
    }

    /**
     * The availability zone less its trailing letter.
     */
    @Override
    public String getRegion() {
        String zone = instance.getAvailabilityZone();
        // For example "us-east-1a" gives "us-east-1"; an empty zone makes the end index -1, so
        // substring throws.
        return zone.substring(0, zone.length() - 1);
    }

    @Override
    public String getAvailabilityZone() {
        return instance.getAvailabilityZone();
    }

    @Override
    public String getInstanceId() {
        return instance.getInstanceId();
    }
}
