/**
 * Actor keeps per-instance state for an actor whose shared behaviour lives in the ActorType found
 * in AppTHQDash.actorTypes under typeId, and the constructor takes the starting state from that
 * definition. canHit consults only primaryHit, which must be a valid Token. The cooldown is set to
 * the current time plus AppTHQDash.random(140) when the timer is reset and when the actor arrives.
 * On arrival the cooldown is refreshed before the definition's actorArrived handler runs.
 */
final class Actor extends Mover {
	Token primaryHit = null;
	Token secondaryHit = null;
	int targetId = -1;
	boolean hasTarget = false;
	int typeId;
	int radius;
	public int timer;
	int state;
	boolean dead;
	int cooldown = -1;

	Actor(int id, int rad) {
		typeId = id;
		radius = rad;
		ActorType def = getDefinition();
		state = def.initialState();
		dead = false;
		timer = 0;
	}

	final ActorType getDefinition() {
		return (ActorType) AppTHQDash.actorTypes.get(typeId);
	}

	final boolean canHit(int action) {
		if (primaryHit != null && primaryHit.isValid()) {
			// Action 5 passes for any valid primary token, while every other action needs the
			// token's value to equal it.
			if (action == 5 || primaryHit.hasValue(action))
				return true;
		}
		return false;
	}

	final boolean hasNoTarget() {
		return targetId == -1;
	}

	final int getTargetType() {
		if (targetId == -1)
			return -1;
		return AppTHQDash.getEntityType(targetId);
	}

	final void resetTimer() {
		timer = 0;
		resetCooldown();
	}

	private void resetCooldown() {
		cooldown = AppTHQDash.currentTime() + AppTHQDash.random(140);
	}

	final void onEnter() {
	}

	final void handleEvent(MapNode event) {
		AppTHQDash.onActorEvent(this, getX(), getY());
	}

	final void onArrive(MapNode event) {
		resetCooldown();
		getDefinition().actorArrived(this, event);
	}

	final boolean isState(int state) {
		if (this.state == state)
			return true;
		return false;
	}
}
