/*
 * Exposes the address, availability zone and id of one EC2 instance, which the providers in this
 * package read.
 */
package pl.beltenex.commons.aws;

public interface AwsEc2Instance {
    String getInstanceIp();

    String getAvailabilityZone();

    String getInstanceId();
}
