/*
 * Tests how InstanceNameUpdater names the machine whose public IP matches the IP provider, giving
 * it the prefix plus a number. For each auto scaling group, describeInstances answers three
 * successive calls from three lists: instances before naming, instances seen in the collision
 * check after a name is set, and the final state. The tests expect the smallest positive number
 * not used by any prefix-matching name in any group, and a new attempt with the next number when
 * another instance shares the chosen name. Each attempt is expected to call the mocked sleeper
 * once.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class InstanceNameUpdaterTest {

    /**
     * The IP provider returns this address, so the instance carrying it is the one the updater
     * must rename.
     */
    private static final String THIS_IP = "123.123.123.123";
    private static final String SOME_IP_ADDRESS = "222.222.222.222";

    private static final String FIRST_AUTO_SCALING_GROUP = "service-1";
    private static final String SECOND_AUTO_SCALING_GROUP = "service-2";

    /**
     * Arrays.asList gives a fixed-size list; these group names key every map and stub below.
     */
    private static final List<String> AUTO_SCALING_GROUPS =  Arrays.asList(FIRST_AUTO_SCALING_GROUP, SECOND_AUTO_SCALING_GROUP);
    private static final String INSTANCE_PREFIX = "instance-";

    /**
     * A lambda stands in for the IP provider and always returns THIS_IP without failing.
     */
    private IpProvider ipProvider = () -> THIS_IP;
    private Ec2Wrapper ec2Wrapper = mock(Ec2Wrapper.class);

    /**
     * The three maps hold, per group, what describeInstances returns on its first, second and
     * third call.
     */
    private Map<String, List<Instance>> configuredInstances = new HashMap<>();
    private Map<String, List<Instance>> collisionCheckInstances = new HashMap<>();
    private Map<String, List<Instance>> finalInstances = new HashMap<>();

    /**
     * The sleeper is mocked so retries don't really wait, and verify can count how many attempts
     * were made.
     */
    private Sleeper sleeper = mock(Sleeper.class);
    /**
     * The updater is built at field initialisation, before setUp runs; that works because the
     * stubs are only consulted when updateEc2InstanceName is called.
     */
    private InstanceNameUpdater instanceNameUpdater = new InstanceNameUpdater(ipProvider, INSTANCE_PREFIX,
            ec2Wrapper,  AUTO_SCALING_GROUPS, sleeper);

    @Before
    public void setUp() {
        // For each group, empty lists are created and stubbed in call order; after the third call
        // Mockito keeps returning the last list.
        AUTO_SCALING_GROUPS.forEach(group -> {
            configuredInstances.put(group, new ArrayList<>());
            collisionCheckInstances.put(group, new ArrayList<>());
            finalInstances.put(group, new ArrayList<>());

            // The stub returns these same list objects, so instances the helpers add later in each
            // test are visible to the updater.
            given(ec2Wrapper.describeInstances(group)).willReturn(configuredInstances.get(group),
                    collisionCheckInstances.get(group), finalInstances.get(group));
        });
    }

    /**
     * Group one holds instance-2 and otherInstance-1, whose different prefix is ignored; group two
     * holds instance-3; so 1 is free and no collision causes a second attempt.
     */
    @Test
    public void shouldSetNameAsFirstFreeNumber() {
        //given
        //alreadyConfiguredInstances
        Instance someOtherInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-2"));
        Instance completelyDifferentInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "otherInstance-1"));
        Instance thisMachine = new Instance()
                .withPublicIpAddress(THIS_IP)
                .withTags(Collections.emptyList());

        addAlreadyConfiguredInstances(FIRST_AUTO_SCALING_GROUP,
                someOtherInstance, completelyDifferentInstance,
                thisMachine);

        Instance instanceInOtherGroup = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-3"));
        addAlreadyConfiguredInstances(SECOND_AUTO_SCALING_GROUP, instanceInOtherGroup);

        //when
        String instanceName = instanceNameUpdater.updateEc2InstanceName();

        //then
        assertThat(instanceName).isEqualTo(INSTANCE_PREFIX + "1");
        verify(ec2Wrapper).setInstanceName(thisMachine,  "instance-1");
        verify(sleeper).sleep();
    }

    /**
     * "instance--3" and "instance--" leave "-3" and "-" after the prefix, neither of which takes
     * up a positive number, so 1 is still the first free one.
     */
    @Test
    public void shouldCorrectlySetFirstFreeNumberIfInstanceNumberInvalid() {
        //given
        //alreadyConfiguredInstances
        Instance otherInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance--3"));
        Instance thisMachine = new Instance()
                .withPublicIpAddress(THIS_IP)
                .withTags(Collections.emptyList());

        addAlreadyConfiguredInstances(FIRST_AUTO_SCALING_GROUP,
                otherInstance, thisMachine);

        Instance instanceInOtherGroup = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance--"));
        addAlreadyConfiguredInstances(SECOND_AUTO_SCALING_GROUP, instanceInOtherGroup);

        //when
        String instanceName = instanceNameUpdater.updateEc2InstanceName();

        //then
        assertThat(instanceName).isEqualTo(INSTANCE_PREFIX + "1");
        verify(ec2Wrapper).setInstanceName(thisMachine, INSTANCE_PREFIX + "1");
        verify(sleeper).sleep();
    }

    /**
     * Numbers 1 and 3 are used in group one and 2 in group two, so 4 is the first free number
     * across both groups.
     */
    @Test
    public void shouldSetNameAsFirstFreeNumberWhenFirstPossibleOptionIsNotAvailable() {
        //given
        //alreadyConfiguredInstances
        Instance otherInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-1"));
        Instance otherInstance2 = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-3"));
        Instance completelyDifferentInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "otherInstance-1"));
        Instance thisMachine = new Instance()
                .withPublicIpAddress(THIS_IP)
                .withTags(Collections.emptyList());

        addAlreadyConfiguredInstances(FIRST_AUTO_SCALING_GROUP,
                otherInstance, otherInstance2,
                completelyDifferentInstance, thisMachine);

        Instance instanceInOtherGroup = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-2"));
        addAlreadyConfiguredInstances(SECOND_AUTO_SCALING_GROUP, instanceInOtherGroup);

        //when
        String instanceName = instanceNameUpdater.updateEc2InstanceName();

        //then
        assertThat(instanceName).isEqualTo(INSTANCE_PREFIX + "4");
        verify(ec2Wrapper).setInstanceName(thisMachine, "instance-4");
        verify(sleeper).sleep();
    }

    /**
     * Neither "otherInstance-" nor "otherInstance-2" starts with the prefix, so no number is taken
     * and 1 is chosen.
     */
    @Test
    public void shouldSetNameOfInstanceWithThisMachinesIpWhenNoOtherOfThisKindExists() {
        //given
        //alreadyConfiguredInstances
        Instance completelyDifferentInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "otherInstance-"));
        Instance thisMachine = new Instance()
                .withPublicIpAddress(THIS_IP)
                .withTags(Collections.emptyList());

        addAlreadyConfiguredInstances(FIRST_AUTO_SCALING_GROUP, completelyDifferentInstance, thisMachine);

        Instance instanceInOtherGroup = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "otherInstance-2"));
        addAlreadyConfiguredInstances(SECOND_AUTO_SCALING_GROUP, instanceInOtherGroup);

        //when
        String instanceName = instanceNameUpdater.updateEc2InstanceName();

        //then
        assertThat(instanceName).isEqualTo(INSTANCE_PREFIX + "1");
        verify(ec2Wrapper).setInstanceName(thisMachine, "instance-1");
        verify(sleeper).sleep();
    }

    /**
     * First pass: 1 is taken, so 2 is set; the collision check then sees collidingInstance also
     * named instance-2, so a second attempt sets 3, giving two setInstanceName calls and two
     * sleeps.
     */
    @Test
    public void shouldRetryInCaseOfNameCollisionInSameAutoScalingGroup() {
        //given
        //alreadyConfiguredInstances
        Instance someOtherInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-1"));
        Instance collidingInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-2"));
        Instance thisMachine = new Instance()
                .withPublicIpAddress(THIS_IP)
                .withTags(Collections.emptyList());
        Instance thisMachineAfterUpdate = new Instance()
                .withPublicIpAddress("123.132")
                .withTags(new Tag("Name", "instance-2"));

        addAlreadyConfiguredInstances(FIRST_AUTO_SCALING_GROUP, someOtherInstance, thisMachine);
        addCollidingInstances(FIRST_AUTO_SCALING_GROUP, collidingInstance, thisMachineAfterUpdate);

        //when
        String instanceName = instanceNameUpdater.updateEc2InstanceName();

        //then
        assertThat(instanceName).isEqualTo(INSTANCE_PREFIX + "3");
        verify(ec2Wrapper).setInstanceName(thisMachine, "instance-2");
        verify(ec2Wrapper).setInstanceName(thisMachine, "instance-3");
        verify(sleeper, times(2)).sleep();
    }

    /**
     * Same flow as above, but the duplicate instance-2 appears only in the second group, so the
     * collision check has to look across all groups.
     */
    @Test
    public void shouldRetryInCaseOfNameCollisionInDifferentAutoScalingGroup() {
        //given
        //alreadyConfiguredInstances
        Instance someOtherInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-1"));
        Instance collidingInstance = new Instance()
                .withPublicIpAddress(SOME_IP_ADDRESS)
                .withTags(new Tag("Name", "instance-2"));
        Instance thisMachine = new Instance()
                .withPublicIpAddress(THIS_IP)
                .withTags(Collections.emptyList());
        Instance thisMachineAfterUpdate = new Instance()
                .withPublicIpAddress("123.132")
                .withTags(new Tag("Name", "instance-2"));

        addAlreadyConfiguredInstances(FIRST_AUTO_SCALING_GROUP, someOtherInstance, thisMachine);
        addCollidingInstances(FIRST_AUTO_SCALING_GROUP, thisMachineAfterUpdate);
        addCollidingInstances(SECOND_AUTO_SCALING_GROUP, collidingInstance);
        //when
        String instanceName = instanceNameUpdater.updateEc2InstanceName();

        //then
        assertThat(instanceName).isEqualTo(INSTANCE_PREFIX + "3");
        verify(ec2Wrapper).setInstanceName(thisMachine, "instance-2");
        verify(ec2Wrapper).setInstanceName(thisMachine, "instance-3");
        verify(sleeper, times(2)).sleep();
    }

    /**
     * Adds to all three phases, so these instances are visible from the first describeInstances
     * call onward.
     */
    private void addAlreadyConfiguredInstances(String autoScalingGroup, Instance ... instances) {
        for (Instance instance : instances) {
            configuredInstances.get(autoScalingGroup).add(instance);
            collisionCheckInstances.get(autoScalingGroup).add(instance);
            finalInstances.get(autoScalingGroup).add(instance);
        }
    }

    /**
     * Adds only to the collision-check and final phases, so these instances appear after a name
     * has been set, like another machine taking the same name meanwhile.
     */
    private void addCollidingInstances(String autoScalingGroup, Instance ... instances) {
        for (Instance instance : instances) {
            collisionCheckInstances.get(autoScalingGroup).add(instance);
            finalInstances.get(autoScalingGroup).add(instance);
        }
    }

}
