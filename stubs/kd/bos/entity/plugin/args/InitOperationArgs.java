// Stand-in for the platform's event args of initialize.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
