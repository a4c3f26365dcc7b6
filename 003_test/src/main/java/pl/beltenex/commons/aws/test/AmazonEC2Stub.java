/*
 * Emulates the EC2 client over the in-memory state that AwsCloud keeps for the current region: VPC
 * ids and security groups back the group create, delete and describe calls, and an instance list
 * backs describe, tag and terminate. Every accessor resolves the region by name on each call, so
 * setRegion must run first, and the accessors return the live lists, so changes persist across
 * calls and are visible to other users of the same model. Ingress authorization is accepted
 * without recording anything.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.regions.Region;
import com.amazonaws.services.ec2.AbstractAmazonEC2;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressResult;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateTagsResult;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pl.beltenex.commons.aws.cqrs.model.ec2.sg.AwsSecurityGroup;

class AmazonEC2Stub extends AbstractAmazonEC2 {
  private final AwsCloud awsCloud;
  private Region region;

  public AmazonEC2Stub(AwsCloud awsCloud) {
    this.awsCloud = awsCloud;
  }

  public void setRegion(Region region) {
    this.region = region;
  }

  @Override
  public CreateSecurityGroupResult createSecurityGroup(CreateSecurityGroupRequest request) {
    String groupName = request.getGroupName();
    String vpcId = request.getVpcId();

    // The id depends only on the name, e.g. group "web" gets id "sg-web" in any VPC, and the same
    // id is returned in the result.
    AwsSecurityGroup securityGroup = new AwsSecurityGroup("sg-" + groupName)
        .withGroupName(groupName)
        .withVpcId(vpcId);

    // The VPC check runs before the duplicate check, so an unknown VPC is reported even if the
    // group also exists.
    if (!vpcs().contains(vpcId)) {
      throw new AmazonEC2Exception("VpcDoesNotExist");
    }

    // What counts as a duplicate depends on AwsSecurityGroup equality, since contains uses it.
    if (securityGroups().contains(securityGroup)) {
      throw new AmazonEC2Exception("SecurityGroupAlreadyExistsInVpc");
    }

    securityGroups().add(securityGroup);
    return new CreateSecurityGroupResult().withGroupId("sg-" + groupName);
  }

  @Override
  public DeleteSecurityGroupResult deleteSecurityGroup(DeleteSecurityGroupRequest request) {
    String groupId = request.getGroupId();

    // Lookup is by exact id, and only the first match is removed; a missing id throws.
    AwsSecurityGroup securityGroup = securityGroups().stream()
        .filter(awsSecurityGroup -> groupId.equals(awsSecurityGroup.getId()))
        .findFirst()
        .orElseThrow(() -> new AmazonEC2Exception("SecurityGroupDoesNotExist"));

    securityGroups().remove(securityGroup);

    return new DeleteSecurityGroupResult();
  }

  @Override
  public DescribeSecurityGroupsResult describeSecurityGroups() {
    // An empty request matches every group, because an empty name list disables the name filter.
    return describeSecurityGroups(new DescribeSecurityGroupsRequest());
  }

  @Override
  public DescribeSecurityGroupsResult describeSecurityGroups(DescribeSecurityGroupsRequest request) {
    List<String> groupNames = request.getGroupNames();

    // Only group names are matched; an empty list returns all groups, and each result carries id,
    // name and VPC id only.
    List<SecurityGroup> securityGroups = securityGroups().stream()
        .filter(awsSecurityGroup -> groupNames.isEmpty()
            || groupNames.contains(awsSecurityGroup.getGroupName()))
        .map(awsSecurityGroup -> new SecurityGroup()
            .withGroupId(awsSecurityGroup.getId())
            .withGroupName(awsSecurityGroup.getGroupName())
            .withVpcId(awsSecurityGroup.getVpcId()))
        .collect(Collectors.toList());

    return new DescribeSecurityGroupsResult().withSecurityGroups(securityGroups);
  }

  @Override
  public AuthorizeSecurityGroupIngressResult authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest request) {
    return new AuthorizeSecurityGroupIngressResult();
  }

  @Override
  public DescribeInstancesResult describeInstances(DescribeInstancesRequest request) {
    DescribeInstancesResult result = new DescribeInstancesResult();
    ArrayList<Reservation> reservations = new ArrayList<>();

    Reservation reservation = new Reservation();

    // All matches go into a single reservation; an empty id list yields one reservation with no
    // instances.
    List<Instance> matchingInstances = instancesStream()
        .filter(instance -> byInstanceId(instance, request.getInstanceIds()))
        .collect(Collectors.toList());

    // The live instance objects are returned, so later tagging or termination shows up in this
    // result.
    reservation.setInstances(matchingInstances);
    reservations.add(reservation);
    result.setReservations(reservations);

    return result;
  }

  private boolean byInstanceId(Instance instance, List<String> instanceIds) {
    return instanceIds.contains(instance.getInstanceId());
  }

  private List<String> vpcs() {
    return awsCloud.getRegion(region.getName()).ec2().state().vpcs;
  }

  private List<AwsSecurityGroup> securityGroups() {
    return awsCloud.getRegion(region.getName()).ec2().state().securityGroups;
  }

  @Override
  public CreateTagsResult createTags(CreateTagsRequest request) {
    instancesStream()
        .filter(instance -> byInstanceId(instance, request.getResources()))
        .forEach(
            instance -> instance.setTags(request.getTags())
        );

    return new CreateTagsResult();
  }

  @Override
  public TerminateInstancesResult terminateInstances(TerminateInstancesRequest request) {
    instancesStream()
        .filter(instance -> byInstanceId(instance, request.getInstanceIds()))
        .forEach(i -> i.setState(new InstanceState().withName(InstanceStateName.Terminated)));

    return new TerminateInstancesResult();
  }

  private Stream<Instance> instancesStream() {
    return instances().stream();
  }

  private List<Instance> instances() {
    return awsCloud.getRegion(region.getName()).ec2().state().instances;
  }
}
