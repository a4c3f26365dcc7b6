/*
 * Runs InstanceNameUpdater end to end against the in-memory AwsCloud. Two groups are created, and
 * the second instance of service-1 gets a known public address. The updater must then give only
 * that instance the Name node-1, which is the lowest free number because no instance has a Name
 * yet.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.CreateAutoScalingGroupRequest;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.beltenex.commons.aws.test.AwsCloud;

import static org.assertj.core.api.Assertions.assertThat;

public class Ec2WrapperTest {

    private static final Region REGION = Region.getRegion(Regions.EU_WEST_1);

    @Test
    public void shouldNameThisMachineAmongInstancesOfItsGroups() {
        //given
        AwsCloud cloud = new AwsCloud();
        AmazonAutoScaling autoScaling = cloud.autoScalingClient();
        autoScaling.setRegion(REGION);
        AmazonEC2 ec2 = cloud.ec2Client();
        ec2.setRegion(REGION);
        autoScaling.createAutoScalingGroup(group("service-1", 2));
        autoScaling.createAutoScalingGroup(group("service-2", 1));
        Ec2Wrapper ec2Wrapper = new Ec2Wrapper(autoScaling, ec2);
        List<Instance> instances = ec2Wrapper.describeInstances("service-1");
        // The stub hands out the instances it stores, so this sets the address in the cloud.
        instances.get(1).setPublicIpAddress("203.0.113.7");
        // A lambda serves as the IpProvider and returns the address set above. Sleeper(0) makes
        // the wait after tagging immediate.
        InstanceNameUpdater updater = new InstanceNameUpdater(() -> "203.0.113.7", "node-", ec2Wrapper,
                Arrays.asList("service-1", "service-2"), new Sleeper(0));
        //when
        String name = updater.updateEc2InstanceName();
        //then
        assertThat(instances).hasSize(2);
        // No instance in either group was named beforehand, so firstFreeName stops at 1 and the
        // duplicate check passes on the first round.
        assertThat(name).isEqualTo("node-1");
        // Reading the group again shows the first instance untagged and the second tagged, so the
        // tag reached only the instance whose address matched.
        assertThat(ec2Wrapper.describeInstances("service-1"))
                .extracting(Instance::getTags)
                .containsExactly(List.of(), List.of(new Tag("Name", "node-1")));
    }

    private static CreateAutoScalingGroupRequest group(String name, int desiredCapacity) {
        return new CreateAutoScalingGroupRequest().withAutoScalingGroupName(name).withDesiredCapacity(desiredCapacity);
    }
}
