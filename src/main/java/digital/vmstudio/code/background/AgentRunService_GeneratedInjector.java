/*
 * Declares the hook through which the component fills AgentRunService's injected fields.
 */
package digital.vmstudio.code.background;

public interface AgentRunService_GeneratedInjector {
  void injectAgentRunService(AgentRunService agentRunService);
}
