package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.server.CSMConfiguration;

/**
 * Session state manager that also listens for state change events. The method shown picks which
 * concrete command a user command resolves to, given the current state of the session's role
 * pairs.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener
{
  /**
   * Determine the available commands.
   *
   * @param usrCmd
   *          user command to determine available commands for
   *
   * @return the available command
   */
  public UserCommand determineUserCommand(final UserCommand usrCmd)
  {
    final String METHOD = "determineUserCommand";
    // Stays null unless a conditional command matches, so a caller can get null back even for a
    // non-null usrCmd whose conditional commands exist but none match the current state.
    UserCommand runnableCmd = null;
    // Read on every call with a default of false, so tracing is off unless this key is set. All
    // entry and trace calls below are gated on it and change no state.
    boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);

    if (debug)
    {
      entry(this, METHOD, "usrCmd: " + usrCmd);
    }

    // A null usrCmd skips this branch and falls to the else, so null in gives null out. Only
    // commands that report conditional commands in use go through the matching below.
    if ((usrCmd != null) && usrCmd.areConditionalCmdsUsed())
    {
      if (debug)
      {
        trace(this, METHOD, "conditionalCmdsAreUsed");
      }

      if (debug)
      {
        trace(this, METHOD, "lastSessionStartRole: " + getCopyRules().getLastKnownStartRole());
      }

      // An empty list with conditional commands flagged returns usrCmd unchanged rather than null.
      // This is the opposite of the no-match case further down.
      if (0 == usrCmd.getConditionalCmds().size())
      {
        // There are conditional statements but no conditional commands exists!!!!
        return usrCmd;
      }

      // One-based position of the command being checked, used only in trace output.
      int conditionalSetNum = 1;

      // Candidates are tried in list order and the first whose conditions all hold wins. Order in
      // the list is therefore a priority. For example, with [A, B] where both match, A is returned
      // and B is never evaluated.
      for (final UserCommand command : usrCmd.getConditionalCmds())
      {
        if (debug)
        {
          trace(this, METHOD, "checking conditional set " + conditionalSetNum + " for command" + command.getName());
        }

        final UserCommand.CmdConditional[] conditions = command.getConditionalStatements();
        // Starts false, so a command whose condition array is empty never matches. At least one
        // condition must be present and true for a command to be selected.
        boolean useCommand = false;

        // Conditions within one command are combined with AND. Each case overwrites useCommand,
        // and the loop stops at the first false one, so later conditions are never evaluated once
        // one fails.
        for (final UserCommand.CmdConditional condition : conditions)
        {
          if (debug)
          {
            trace(this, METHOD, "condition: " + condition.toString());
          }

          // Each constant maps to a query on a role pair or sequence named "Hx-Hy" style. In the
          // combined cases, && short-circuits, so the second pair is not queried when the first is
          // already false.
          switch (condition)
          {
            case H1J3_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H1-J3");
              break;

            case H2J3_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H2-J3");
              break;

            case H3J1_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H3-J1");
              break;

            case H4J1_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H4-J1");
              break;

            // GC and MM cases test the mode of a single role pair. Constants joined by an
            // underscore, such as H1H2GC_H1H3GC, require both pairs to be in the named modes at
            // the same time.
            case H1H2GC:
              useCommand = isRolePairInGCMode("H1-H2");
              break;

            case H1H2MM:
              useCommand = isRolePairInMMMode("H1-H2");
              break;

            case H1H3GC:
              useCommand = isRolePairInGCMode("H1-H3");
              break;

            case H1H3MM:
              useCommand = isRolePairInMMMode("H1-H3");
              break;

            case H2H3MM:
              useCommand = isRolePairInMMMode("H2-H3");
              break;

            case H2H3GC:
              useCommand = isRolePairInGCMode("H2-H3");
              break;

            case H3H4GC:
              useCommand = isRolePairInGCMode("H3-H4");
              break;

            case H3H4MM:
              useCommand = isRolePairInMMMode("H3-H4");
              break;

            case H1H4GC:
              useCommand = isRolePairInGCMode("H1-H4");
              break;

            case H1H4MM:
              useCommand = isRolePairInMMMode("H1-H4");
              break;

            case H1H2GC_H1H3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3");
              break;

            case H1H2MM_H1H3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3");
              break;

            case H1H2GC_H2H3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3");
              break;

            case H1H2MM_H2H3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3");
              break;

            case H1H3GC_H2H3GC:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3");
              break;

            case H1H3MM_H2H3MM:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H2GC_H1H3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3");
              break;

            case H1H2MM_H1H3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3");
              break;

            case H1H2GC_H2H3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3");
              break;

            case H1H2MM_H2H3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3");
              break;

            case H1H3GC_H2H3MM:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H3MM_H2H3GC:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3");
              break;

            case H3H4MM_H1H3GC:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H3");
              break;

            case H3H4GC_H1H3MM:
              useCommand = isRolePairInGCMode("H3-H4") && isRolePairInMMMode("H1-H3");
              break;

            case H3H4GC_H1H3GC:
              useCommand = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H3");
              break;

            case H3H4MM_H1H3MM:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H3");
              break;

            case H3H4MM_H1H4GC:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInGCMode("H1-H4");
              break;

            case H3H4GC_H1H4GC:
              useCommand = isRolePairInGCMode("H3-H4") && isRolePairInGCMode("H1-H4");
              break;

            case H3H4MM_H1H4MM:
              useCommand = isRolePairInMMMode("H3-H4") && isRolePairInMMMode("H1-H4");
              break;

            case H1H4GC_H3H4MM:
              useCommand = isRolePairInGCMode("H1-H4") && isRolePairInMMMode("H3-H4");
              break;

            case H1H4MM_H3H4GC:
              useCommand = isRolePairInMMMode("H1-H4") && isRolePairInGCMode("H3-H4");
              break;

            case H1H4GC_H3H4GC:
              useCommand = isRolePairInGCMode("H1-H4") && isRolePairInGCMode("H3-H4");
              break;

            case H1H4MM_H3H4MM:
              useCommand = isRolePairInMMMode("H1-H4") && isRolePairInMMMode("H3-H4");
              break;

            // SHADOWING and NOT_SHADOWING use separate queries rather than one negated query. That
            // is why both are listed per pair.
            case H1H2_SHADOWING:
              useCommand = isRolePairShadowing("H1-H2");
              break;

            case H1H3_SHADOWING:
              useCommand = isRolePairShadowing("H1-H3");
              break;

            case H1I3_SHADOWING:
              useCommand = isRolePairShadowing("H1-I3");
              break;

            case H2H3_SHADOWING:
              useCommand = isRolePairShadowing("H2-H3");
              break;

            case H2I3_SHADOWING:
              useCommand = isRolePairShadowing("H2-I3");
              break;

            case H3J1_SHADOWING:
              useCommand = isRolePairShadowing("H3-J1");
              break;

            case H4J1_SHADOWING:
              useCommand = isRolePairShadowing("H4-J1");
              break;

            case H3H4_SHADOWING:
              useCommand = isRolePairShadowing("H3-H4");
              break;

            case H1H4_SHADOWING:
              useCommand = isRolePairShadowing("H1-H4");
              break;

            // The _SHADOWING_GC and _SHADOWING_MM variants require the pair to be shadowing and in
            // that mode together.
            case H1H2_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2");
              break;

            case H1H3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3");
              break;

            case H2H3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3");
              break;

            case H1H2_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2");
              break;

            case H1H3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3");
              break;

            case H2H3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H4_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-H4") && isRolePairInMMMode("H1-H4");
              break;

            case H1H2_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H2");
              break;

            case H1H3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H3");
              break;

            case H1I3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-I3");
              break;

            case H2H3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H2-H3");
              break;

            case H2I3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H2-I3");
              break;

            case H3J1_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H3-J1");
              break;

            case H4J1_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H4-J1");
              break;

            // Queries the same "H1-H4" pair as H1H4_NOT_SHADOWING, so the two constants give
            // identical results.
            case H4H1_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H4");
              break;

            case H1H4_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-H4");
              break;

            case H3H4_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H3-H4");
              break;

            case H2J1_GCONLYMODE_IS_DISABLED:
              useCommand = !isSequenceGCModeOnly("H2-J1");
              break;

            case H1J3_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H1-J3");
              break;

            case H2J3_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H2-J3");
              break;

            case H3J1_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H3-J1");
              break;

            case H4J1_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H4-J1");
              break;

            // String.equals on the literal handles a null role: if no starting production role is
            // set, every SESS_START_ROLE_* case is false.
            case SESS_START_ROLE_H1:
              useCommand = "H1".equals(getCopyRules().getStartingProductionRole());
              break;

            case SESS_START_ROLE_H2:
              useCommand = "H2".equals(getCopyRules().getStartingProductionRole());
              break;

            case SESS_START_ROLE_H3:
              useCommand = "H3".equals(getCopyRules().getStartingProductionRole());
              break;

            case SESS_START_ROLE_H4:
              useCommand = "H4".equals(getCopyRules().getStartingProductionRole());
              break;

            case H1J3_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H1-J3");
              break;

            case H2J3_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H2-J3");
              break;

            case H3J1_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H3-J1");
              break;

            case H4J1_GM_LEG_SUSPENDED:
              useCommand = isSequenceGMLegSuspended("H4-J1");
              break;

            case H1J3_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H1-J3");
              break;

            case H2J3_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H2-J3");
              break;

            case H3J1_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H3-J1");
              break;

            case H4J1_GM_LEG_NOT_SUSPENDED:
              useCommand = !isSequenceGMLegSuspended("H4-J1");
              break;

            // These test the last known start role, not the current starting production role. A
            // null last role makes every LAST_SESS_START_ROLE_* case false.
            case LAST_SESS_START_ROLE_H1:
              useCommand = "H1".equals(getCopyRules().getLastKnownStartRole());
              break;

            case LAST_SESS_START_ROLE_H2:
              useCommand = "H2".equals(getCopyRules().getLastKnownStartRole());
              break;

            case LAST_SESS_START_ROLE_H3:
              useCommand = "H3".equals(getCopyRules().getLastKnownStartRole());
              break;

            // Existence is decided by getSequenceInfo returning null, so the presence of a
            // sequence can gate a command directly.
            case H3H4_DOES_NOT_EXIST:
              useCommand = (getSequenceInfo("H3-H4") == null);
              break;

            case H3H4_EXISTS:
              useCommand = (getSequenceInfo("H3-H4") != null);
              break;

            case H1I3GC:
              useCommand = isRolePairInGCMode("H1-I3");
              break;

            case H1I3MM:
              useCommand = isRolePairInMMMode("H1-I3");
              break;

            case H2I3MM:
              useCommand = isRolePairInMMMode("H2-I3");
              break;

            case H2I3GC:
              useCommand = isRolePairInGCMode("H2-I3");
              break;

            case H1H2GC_H1I3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-I3");
              break;

            case H1H2MM_H1I3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-I3");
              break;

            case H1H2GC_H2I3GC:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-I3");
              break;

            case H1H2MM_H2I3MM:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-I3");
              break;

            case H1H3GC_H2I3GC:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-I3");
              break;

            case H1I3GC_H2H3GC:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-H3");
              break;

            case H1I3GC_H2I3GC:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-I3");
              break;

            case H1H3MM_H2I3MM:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-I3");
              break;

            case H1I3MM_H2H3MM:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-H3");
              break;

            case H1I3MM_H2I3MM:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-I3");
              break;

            case H1H2GC_H1I3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-I3");
              break;

            case H1H2MM_H1I3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-I3");
              break;

            case H1H2GC_H2I3MM:
              useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-I3");
              break;

            case H1H2MM_H2I3GC:
              useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-I3");
              break;

            case H1I3GC_H2H3MM:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-H3");
              break;

            case H1H3GC_H2I3MM:
              useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-I3");
              break;

            case H1I3GC_H2I3MM:
              useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-I3");
              break;

            case H1I3MM_H2H3GC:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-H3");
              break;

            case H1I3MM_H2I3GC:
              useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-I3");
              break;

            case H1H3MM_H2I3GC:
              useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-I3");
              break;

            case H1J3_SHADOWING:
              useCommand = isRolePairShadowing("H1-J3");
              break;

            case H2J3_SHADOWING:
              useCommand = isRolePairShadowing("H2-J3");
              break;

            case H1I3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-I3") && isRolePairInGCMode("H1-I3");
              break;

            case H2I3_SHADOWING_GC:
              useCommand = isRolePairShadowing("H2-I3") && isRolePairInGCMode("H2-I3");
              break;

            case H3H4_SHADOWING_GC:
              useCommand = isRolePairShadowing("H3-H4") && isRolePairInGCMode("H3-H4");
              break;

            case H1H4_SHADOWING_GC:
              useCommand = isRolePairShadowing("H1-H4") && isRolePairInGCMode("H1-H4");
              break;

            case H1I3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H1-I3") && isRolePairInMMMode("H1-I3");
              break;

            case H2I3_SHADOWING_MM:
              useCommand = isRolePairShadowing("H2-I3") && isRolePairInMMMode("H2-I3");
              break;

            case H3H4_SHADOWING_MM:
              useCommand = isRolePairShadowing("H3-H4") && isRolePairInMMMode("H3-H4");
              break;

            case H1J3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H1-J3");
              break;

            case H2J3_NOT_SHADOWING:
              useCommand = isRolePairNotShadowing("H2-J3");
              break;

            case H1H2_ACTIVATED:
              useCommand = isSequenceActivated("H1-H2");
              break;

            case H1H3_ACTIVATED:
              useCommand = isSequenceActivated("H1-H3");
              break;

            case H1I3_ACTIVATED:
              useCommand = isSequenceActivated("H1-I3");
              break;

            case H2H3_ACTIVATED:
              useCommand = isSequenceActivated("H2-H3");
              break;

            case H2I3_ACTIVATED:
              useCommand = isSequenceActivated("H2-I3");
              break;

            case H3H4_ACTIVATED:
              useCommand = isSequenceActivated("H3-H4");
              break;

            // Like H4H1_NOT_SHADOWING, this queries "H1-H4", so it behaves the same as
            // H1H4_ACTIVATED.
            case H4H1_ACTIVATED:
              useCommand = isSequenceActivated("H1-H4");
              break;

            case H1H4_ACTIVATED:
              useCommand = isSequenceActivated("H1-H4");
              break;

            case H3I3_EXISTS:
              useCommand = (getSequenceInfo("H3-I3") != null);
              break;

            case H3I3_DOES_NOT_EXIST:
              useCommand = (getSequenceInfo("H3-I3") == null);
              break;

            case H1J1_EXISTS:
              useCommand = (getSequenceInfo("H1-J1") != null);
              break;

            case H2J2_EXISTS:
              useCommand = (getSequenceInfo("H2-J2") != null);
              break;

            case LAST_SESS_START_ROLE_H4:
              useCommand = "H4".equals(getCopyRules().getLastKnownStartRole());
              break;

            // The negated forms are true when the last known start role is null. For example, with
            // no last role recorded, LAST_START_ROLE_NOT_H4 and LAST_START_ROLE_NOT_H2 both hold
            // while every LAST_SESS_START_ROLE_* is false.
            case LAST_START_ROLE_NOT_H4:
              useCommand = !"H4".equals(getCopyRules().getLastKnownStartRole());
              break;

            case LAST_START_ROLE_NOT_H2:
              useCommand = !"H2".equals(getCopyRules().getLastKnownStartRole());
              break;

            // Unlike the underscore-joined cases, these are an OR over two pairs: one active leg
            // in MM mode is enough.
            case H1H2_OR_H1H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-H3");
              break;

            case H1H2_OR_H1I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-I3");
              break;

            case H1H2_OR_H2H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-H3");
              break;

            case H1H2_OR_H2I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-I3");
              break;

            case H1H3_OR_H2H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-H3");
              break;

            case H1H3_OR_H2I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-I3");
              break;

            case H1I3_OR_H2H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-H3");
              break;

            case H1I3_OR_H2I3_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-I3");
              break;

            case H3H4_OR_H1H3_MM:
              useCommand = isAtLeastOneActiveLegMM("H3-H4", "H1-H3");
              break;

            case H3H4_OR_H1H4_MM:
              useCommand = isAtLeastOneActiveLegMM("H3-H4", "H1-H4");
              break;

            case H1H4_OR_H3H4_MM:
              useCommand = isAtLeastOneActiveLegMM("H1-H4", "H3-H4");
              break;

            case H2J1_GCONLYMODE_IS_ENABLED:
              useCommand = isSequenceGCModeOnly("H2-J1");
              break;

            // These cases call a method directly on the returned sequence info, unlike the EXISTS
            // cases, which compare it against null.
            case H1J3_PREPARED:
              useCommand = getSequenceInfo("H1-J3").isPrepared();
              break;

            case H2J3_PREPARED:
              useCommand = getSequenceInfo("H2-J3").isPrepared();
              break;

            case H1H2_NOT_PREPARING:
              useCommand = !getSequenceInfo("H1-H2").isPreparing();
              break;

            case H1H3_NOT_PREPARING:
              useCommand = !getSequenceInfo("H1-H3").isPreparing();
              break;

            case H2H3_NOT_PREPARING:
              useCommand = !getSequenceInfo("H2-H3").isPreparing();
              break;

            case H1H2_NOT_TA:
              useCommand = !getSequenceInfo("H1-H2").isAllTargetAvailable();
              break;

            case H1H3_NOT_TA:
              useCommand = !getSequenceInfo("H1-H3").isAllTargetAvailable();
              break;

            case H2H3_NOT_TA:
              useCommand = !getSequenceInfo("H2-H3").isAllTargetAvailable();
              break;

            case H1T1_FRR:
              useCommand = !isFCSeqFastRestored("H1-T1");
              break;

            case H1T1_FC_PERSISTENT:
              useCommand = isSequencePersistent("H1-T1");
              break;

            // The ON and OFF forms are exact negations of the same query on the same sequence, so
            // exactly one of each pair holds.
            case H2I2_PREVENT_FLASH_ON:
              useCommand = isSequencePreventFlash("H2-I2");
              break;

            case H2I2_PREVENT_FLASH_OFF:
              useCommand = !isSequencePreventFlash("H2-I2");
              break;

            case H1I1_PREVENT_FLASH_ON:
              useCommand = isSequencePreventFlash("H1-I1");
              break;

            case H1I1_PREVENT_FLASH_OFF:
              useCommand = !isSequencePreventFlash("H1-I1");
              break;

            case H3I3_PREVENT_FLASH_ON:
              useCommand = isSequencePreventFlash("H3-I3");
              break;

            case H3I3_PREVENT_FLASH_OFF:
              useCommand = !isSequencePreventFlash("H3-I3");
              break;

            // A condition constant with no case here evaluates to false and rejects the whole
            // command. A new constant therefore needs its own case before any command using it can
            // ever be selected.
            default:
              useCommand = false;
              break;
          } // End of switch

          // Stops at the first failing condition, leaving useCommand false so the check after the
          // loop rejects this candidate.
          if (!useCommand)
          {
            break; // break out of conditions loop
          }

        } // ends for (conditions)

        // True here only if every condition in the array was evaluated and held, since the loop
        // exits early on the first false.
        if (useCommand)
        {
          runnableCmd = command;
          // Stops at the first match, so later candidates are not examined even if they would also
          // match.
          break;
        }

        // Counts only candidates that were rejected. It is used for tracing only and has no effect
        // on the result.
        conditionalSetNum++;
      } // Ends for(conditionalCmds)
    }
    else
    {
      // No conditional commands so runnable command is the user command
      runnableCmd = usrCmd;
    }

    // The result is one of three things: usrCmd itself, when there are no conditional commands, a
    // null input, or an empty conditional list; the first matching conditional command; or null,
    // when none matched.
    return runnableCmd;
  }

}
