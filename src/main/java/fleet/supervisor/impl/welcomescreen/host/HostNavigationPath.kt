/*
 * Names the screens that a host's welcome pane can push onto its navigation stack.
 */
package fleet.supervisor.impl.welcomescreen.host

enum class HostNavigationPath { HostWorkspaces, CloneFromGit, EditConnection }
