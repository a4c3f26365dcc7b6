/*
 * Describes one EC2 instance with its address data, tags and optional Auto Scaling and spot
 * request links. A nested Builder fills a single mutable object field by field; no field is
 * checked or defaulted, so whatever is not set stays null. The class defines no equals or
 * hashCode, so two instances with the same data compare unequal.
 */
package pl.beltenex.commons.aws.cqrs.model;

import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;

import java.util.List;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsResourceTag;

public class AwsInstance {

    private String region;
    private String instanceId;
    private String privateIpAddress;
    private String publicIpAddress;
    private String publicDnsName;
    private String imageId;
    private String iamInstanceProfileArn;
    /**
     * Plain text as supplied, with no check against EC2's state names.
     */
    private String state;
    private List<AwsResourceTag> tags;
    /**
     * Kept as the SDK's own AutoScalingInstanceDetails object rather than a local model, so
     * callers read group details through the SDK type; null when the builder never sets it.
     */
    private AutoScalingInstanceDetails autoScalingDetails;
    private SpotRequestDetails spotRequestDetails;

    public String getRegion() {
        return region;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public String getPublicIpAddress() {
        return publicIpAddress;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public String getImageId() {
        return imageId;
    }

    public String getIamInstanceProfileArn() {
        return iamInstanceProfileArn;
    }

    public String getState() {
        return state;
    }

    public List<AwsResourceTag> getTags() {
        return tags;
    }

    public AutoScalingInstanceDetails getAutoScalingDetails() {
        return autoScalingDetails;
    }

    public SpotRequestDetails getSpotRequestDetails() {
        return spotRequestDetails;
    }

    /**
     * Wraps only the spot request id; immutable once built.
     */
    public static class SpotRequestDetails {

        private final String requestId;

        public SpotRequestDetails(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    public static class Builder {

        /**
         * build returns this same object, so later with-calls on the builder still change an
         * instance already built.
         */
        private final AwsInstance instance = new AwsInstance();

        public Builder withRegion(String region) {
            instance.region = region;
            return this;
        }

        public Builder withInstanceId(String instanceId) {
            instance.instanceId = instanceId;
            return this;
        }

        public Builder withPrivateIpAddress(String privateIpAddress) {
            instance.privateIpAddress = privateIpAddress;
            return this;
        }

        public Builder withPublicIpAddress(String publicIpAddress) {
            instance.publicIpAddress = publicIpAddress;
            return this;
        }

        public Builder withPublicDnsName(String publicDnsName) {
            instance.publicDnsName = publicDnsName;
            return this;
        }

        public Builder withImageId(String imageId) {
            instance.imageId = imageId;
            return this;
        }

        public Builder withIamInstanceProfileArn(String iamInstanceProfileArn) {
            instance.iamInstanceProfileArn = iamInstanceProfileArn;
            return this;
        }

        public Builder withState(String state) {
            instance.state = state;
            return this;
        }

        public Builder withTags(List<AwsResourceTag> tags) {
            // Stored as given; unlike AwsAutoScalingGroup, an empty list is kept rather than
            // turned into null.
            instance.tags = tags;
            return this;
        }

        public Builder withAutoScalingDetails(AutoScalingInstanceDetails autoScalingDetails) {
            instance.autoScalingDetails = autoScalingDetails;
            return this;
        }

        public Builder withSpotRequestDetails(SpotRequestDetails spotRequestDetails) {
            instance.spotRequestDetails = spotRequestDetails;
            return this;
        }

        public AwsInstance build() {
            return instance;
        }
    }
}
