/*
 * Checks SecurityGroupOperations against a mocked EC2 client: creating and deleting a group, and
 * adding an inbound rule whose source is either another group or an IP range. Failure tests make
 * the client throw AmazonEC2Exception and expect that exact type and message to come out, so the
 * operations must not wrap or swallow it. Success tests either stub a reply and compare the
 * returned value, or verify that the client got a request equal to one built by the private
 * helpers. Those helpers hold the expected mapping from InboundRule to IpPermission.
 */
package pl.beltenex.commons.aws.cqrs.operations.ec2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressResult;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupResult;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.UserIdGroupPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.OngoingStubbing;

import pl.beltenex.commons.aws.cqrs.model.ec2.sg.AwsSecurityGroup;
import pl.beltenex.commons.aws.cqrs.model.ec2.sg.GroupInboundRule;
import pl.beltenex.commons.aws.cqrs.model.ec2.sg.InboundRule;
import pl.beltenex.commons.aws.cqrs.model.ec2.sg.IpInboundRule;

@RunWith(MockitoJUnitRunner.class)
public class SecurityGroupOperationsTest
{
    private SecurityGroupOperations securityGroupOperations;

    @Mock
    private AmazonEC2 amazonEC2;

    private String protocol = "tcp";

    private final String groupName = "test-sg";

    private final String groupId = "sg-9876543";

    private final String sourceGroupId = "sg-8765432";

    private final String sourceIpAddress = "123.123.123.123/32";

    private final int fromPort = 1234;

    private final int toPort = 4321;

    /**
     * The literal target id equals groupId, so the rule targets the group whose id the verified
     * requests use. sourceIpAddress is a single-address CIDR.
     */
    private final InboundRule inboundRuleForIpAddress =
            new IpInboundRule(protocol, "sg-9876543", fromPort, toPort, sourceIpAddress);

    /**
     * Same target and ports as the IP rule. Only the source differs: it is another group's id.
     */
    private final InboundRule inboundRuleForGroup =
            new GroupInboundRule(protocol, "sg-9876543", fromPort, toPort, sourceGroupId);

    private final String vpc = "vpc-1234567";

    @Before
    public void setUp()
    {
        securityGroupOperations = new SecurityGroupOperations(amazonEC2);
    }

    @Test
    public void shouldNotCreateSecurityGroup()
    {
        givenUnableToCreateSecurityGroup(new AmazonEC2Exception("UnableToCreate"));

        // Any createSecurityGroup request triggers the throw, because the stub uses any().
        Throwable throwable = catchThrowable(() -> securityGroupOperations.createSecurityGroup(groupName, vpc));

        assertThat(throwable)
                .isExactlyInstanceOf(AmazonEC2Exception.class)
                .hasMessageContaining("UnableToCreate");
    }

    @Test
    public void shouldCreateSecurityGroup()
    {
        givenCreatedGroupWithId(groupId);

        AwsSecurityGroup newGroup = securityGroupOperations.createSecurityGroup(groupName, vpc);

        // Only the id from the reply is expected in the result, compared through AwsSecurityGroup
        // equality.
        assertThat(newGroup).isEqualTo(new AwsSecurityGroup(groupId));
    }

    @Test
    public void shouldNotDeleteSecurityGroup()
    {
        // The stub matches only a delete request equal to one carrying groupId, so the throw also
        // proves the operation built that request.
        whenDeleteSecurityGroupRequested(groupId).thenThrow(new AmazonEC2Exception("UnableToDeleteSecurityGroup"));

        Throwable throwable = catchThrowable(() -> securityGroupOperations.deleteSecurityGroup(groupId));

        assertThat(throwable)
                .isExactlyInstanceOf(AmazonEC2Exception.class)
                .hasMessageContaining("UnableToDeleteSecurityGroup");
    }

    @Test
    public void shouldDeleteSecurityGroup()
    {
        whenDeleteSecurityGroupRequested(groupId).thenReturn(someDeleteSecurityGroupResult());

        securityGroupOperations.deleteSecurityGroup(groupId);

        // verify compares by request equality, so the sent request must carry groupId and match in
        // every other field too.
        verify(amazonEC2).deleteSecurityGroup(new DeleteSecurityGroupRequest().withGroupId(groupId));
    }

    @Test
    public void shouldNotAddRuleForGroup()
    {
        // The stub matches only a fully equal ingress request, so the exception surfaces only if
        // the group rule maps exactly to ipPermissionsForGroup. A different mapping would get a
        // null reply, no throw, and a failed assertion.
        whenAddIpPermissionForGroupRequested().thenThrow(new AmazonEC2Exception("UnableToAddRule"));

        Throwable throwable = catchThrowable(() -> securityGroupOperations.addInboundRule(inboundRuleForGroup));

        assertThat(throwable)
                .isExactlyInstanceOf(AmazonEC2Exception.class)
                .hasMessageContaining("UnableToAddRule");
    }

    @Test
    public void shouldAddRuleForGroup()
    {
        // No stub is set, so the mock returns null for the ingress call. The test checks only what
        // was sent.
        securityGroupOperations.addInboundRule(inboundRuleForGroup);

        verify(amazonEC2)
                .authorizeSecurityGroupIngress(
                        new AuthorizeSecurityGroupIngressRequest()
                                .withGroupId(groupId)
                                .withIpPermissions(ipPermissionsForGroup()));
    }

    @Test
    public void shouldNotAddRuleForIpAddress()
    {
        whenAddIpPermissionForIpAddressRequested().thenThrow(new AmazonEC2Exception("UnableToAddRule"));

        Throwable throwable = catchThrowable(() -> securityGroupOperations.addInboundRule(inboundRuleForIpAddress));

        assertThat(throwable)
                .isExactlyInstanceOf(AmazonEC2Exception.class)
                .hasMessageContaining("UnableToAddRule");
    }

    @Test
    public void shouldAddRuleForIpAddress()
    {
        securityGroupOperations.addInboundRule(inboundRuleForIpAddress);

        // The IP rule must map to the same protocol and ports with the CIDR in the IP ranges.
        // Because of equality, no group pairs may be present.
        verify(amazonEC2)
                .authorizeSecurityGroupIngress(
                        new AuthorizeSecurityGroupIngressRequest()
                                .withGroupId(groupId)
                                .withIpPermissions(ipPermissionsForIpAddress()));
    }

    private void givenUnableToCreateSecurityGroup(Exception unableToCreate)
    {
        when(amazonEC2.createSecurityGroup(any()))
                .thenThrow(unableToCreate);
    }

    private void givenCreatedGroupWithId(String groupId)
    {
        when(amazonEC2.createSecurityGroup(any()))
                .thenReturn(new CreateSecurityGroupResult().withGroupId(groupId));
    }

    private OngoingStubbing<DeleteSecurityGroupResult> whenDeleteSecurityGroupRequested(String groupId)
    {
        return when(amazonEC2.deleteSecurityGroup(new DeleteSecurityGroupRequest().withGroupId(groupId)));
    }

    private DeleteSecurityGroupResult someDeleteSecurityGroupResult()
    {
        return new DeleteSecurityGroupResult();
    }

    private OngoingStubbing<AuthorizeSecurityGroupIngressResult> whenAddIpPermissionForGroupRequested()
    {
        return when(amazonEC2.authorizeSecurityGroupIngress(
                new AuthorizeSecurityGroupIngressRequest()
                        .withGroupId(groupId)
                        .withIpPermissions(ipPermissionsForGroup())));
    }

    private OngoingStubbing<AuthorizeSecurityGroupIngressResult> whenAddIpPermissionForIpAddressRequested()
    {
        return when(amazonEC2.authorizeSecurityGroupIngress(
                new AuthorizeSecurityGroupIngressRequest()
                        .withGroupId(groupId)
                        .withIpPermissions(ipPermissionsForIpAddress())));
    }

    /**
     * A group source becomes a UserIdGroupPair that holds only the source group id.
     */
    private IpPermission ipPermissionsForGroup()
    {
        return initialIpPermission()
                .withUserIdGroupPairs(new UserIdGroupPair().withGroupId(sourceGroupId));
    }

    private IpPermission ipPermissionsForIpAddress()
    {
        return initialIpPermission()
                .withIpRanges(sourceIpAddress);
    }

    /**
     * Sets the protocol and port range shared by both rule kinds. fromPort and toPort keep their
     * order, 1234 to 4321.
     */
    private IpPermission initialIpPermission()
    {
        return new IpPermission()
                .withIpProtocol(protocol)
                .withFromPort(fromPort)
                .withToPort(toPort);
    }
}
