// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.platform.institutionalhierarchy.service;

public enum ObjectType {
    User, Course
}
