/*
 * Stand-in for the Zyre library (libzyre), written from the calls the app's glue
 * (src/main/jni/zyre) makes, over czmq.
 *
 * Discovery stays on this machine. A started node binds a ROUTER on 127.0.0.1 and writes a file
 * named by its uuid, holding that endpoint, into the folder the environment variable
 * ZYRE_DISCOVERY_DIR names (default /tmp/zyre-discovery). Every interval a node touches its file
 * and reads the folder; no beacon and no packet goes to any other address. For each peer a node
 * connects a DEALER (identity = own uuid) to the peer's ROUTER and sends:
 *   HELLO name endpoint headers group...  |  JOIN group  |  LEAVE group
 *   SHOUT group content...  |  WHISPER content...  |  BYE
 * A peer's first HELLO is its ENTER (then a JOIN per group). A peer that says BYE, whose file goes
 * away or whose file is older than the expired timeout is an EXIT.
 * Each node runs in a czmq actor; events reach the caller through a PAIR socket (zyre_recv).
 */
#include "zyre.h"

#include <dirent.h>
#include <pthread.h>
#include <sys/stat.h>

#define INTERVAL_MS 1000	/* how often a node touches its file and reads the folder */
#define EXPIRED_MS 30000	/* a peer's file older than this is left by a node that died */

typedef struct {
	char *uuid, *name, *endpoint;
	zhash_t *headers;
	zlist_t *groups;
	zsock_t *dealer;
	bool ready;	/* HELLO received, ENTER sent */
} peer_t;

struct _zyre_t {
	zactor_t *actor;
	zsock_t *inbox;		/* events, read by the caller */
	zsock_t *outbox;	/* events, written by the actor */
	pthread_mutex_t pipe_lock;	/* one caller at a time on the actor's pipe */
	pthread_mutex_t state_lock;	/* peers, groups and headers, read by callers, changed by the actor */
	char uuid[33];
	char *name;
	zhash_t *headers;
	zhash_t *peers;		/* uuid -> peer_t */
	zlist_t *groups;	/* own groups */
	/* used by the actor only */
	char *dir, *file, *endpoint;
	zsock_t *router;
	zpoller_t *poller;
};

static zlist_t *string_list(void) {
	zlist_t *list = zlist_new();
	zlist_autofree(list);
	zlist_comparefn(list, (zlist_compare_fn *) strcmp);
	return list;
}

static bool is_local(const char *endpoint) {
	return endpoint && (!strncmp(endpoint, "tcp://127.", 10) || !strncmp(endpoint, "ipc://", 6)
		|| !strncmp(endpoint, "inproc://", 9));
}

/*--------------------------------------------------------------------------------------------*/
/* actor side */

static void emit(zyre_t *self, const char *type, peer_t *peer, const char *group, zmsg_t *content) {
	zmsg_t *ev = content ? zmsg_dup(content) : zmsg_new();
	if (group) zmsg_pushstr(ev, group);
	zmsg_pushstr(ev, peer->name ? peer->name : "");
	zmsg_pushstr(ev, peer->uuid);
	zmsg_pushstr(ev, type);
	zmsg_send(&ev, self->outbox);
}

static void send_peer(peer_t *peer, const char *cmd, const char *arg, zmsg_t *content) {
	zmsg_t *msg = content ? zmsg_dup(content) : zmsg_new();
	if (arg) zmsg_pushstr(msg, arg);
	zmsg_pushstr(msg, cmd);
	if (zmsg_send(&msg, peer->dealer)) zmsg_destroy(&msg);
}

static void send_hello(zyre_t *self, peer_t *peer) {
	zmsg_t *msg = zmsg_new();
	pthread_mutex_lock(&self->state_lock);
	zmsg_addstr(msg, self->name);
	zmsg_addstr(msg, self->endpoint);
	zframe_t *headers = zhash_pack(self->headers);
	zmsg_append(msg, &headers);
	for (char *g = zlist_first(self->groups); g; g = zlist_next(self->groups)) zmsg_addstr(msg, g);
	pthread_mutex_unlock(&self->state_lock);
	send_peer(peer, "HELLO", NULL, msg);
	zmsg_destroy(&msg);
}

static peer_t *peer_new(zyre_t *self, const char *uuid, const char *endpoint) {
	peer_t *peer = (peer_t *) zmalloc(sizeof(peer_t));
	peer->uuid = strdup(uuid);
	peer->endpoint = strdup(endpoint);
	peer->groups = string_list();
	peer->dealer = zsock_new(ZMQ_DEALER);
	zsock_set_identity(peer->dealer, self->uuid);
	zsock_set_sndtimeo(peer->dealer, 0);
	zsock_set_linger(peer->dealer, 200);
	zsock_connect(peer->dealer, "%s", endpoint);
	pthread_mutex_lock(&self->state_lock);
	zhash_insert(self->peers, uuid, peer);
	pthread_mutex_unlock(&self->state_lock);
	send_hello(self, peer);
	return peer;
}

static void peer_remove(zyre_t *self, peer_t *peer, bool tell) {
	if (tell && peer->ready) emit(self, "EXIT", peer, NULL, NULL);
	pthread_mutex_lock(&self->state_lock);
	zhash_delete(self->peers, peer->uuid);
	pthread_mutex_unlock(&self->state_lock);
	zsock_destroy(&peer->dealer);
	zhash_destroy(&peer->headers);
	zlist_destroy(&peer->groups);
	free(peer->uuid);
	free(peer->name);
	free(peer->endpoint);
	free(peer);
}

/* touches the own file, adds the peers whose files are new, removes those whose files are gone */
static void scan(zyre_t *self) {
	utimensat(AT_FDCWD, self->file, NULL, 0);
	DIR *dir = opendir(self->dir);
	if (!dir) return;
	zlist_t *seen = string_list();
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	struct dirent *entry;
	while ((entry = readdir(dir))) {
		const char *uuid = entry->d_name;
		if (uuid[0] == '.' || strlen(uuid) != 32 || streq(uuid, self->uuid)) continue;
		char *path = zsys_sprintf("%s/%s", self->dir, uuid);
		struct stat st;
		if (stat(path, &st) == 0) {
			int64_t age = (now.tv_sec - st.st_mtim.tv_sec) * 1000
				+ (now.tv_nsec - st.st_mtim.tv_nsec) / 1000000;
			if (age > EXPIRED_MS) {
				unlink(path);	/* left by a node that died */
			} else {
				zlist_append(seen, (void *) uuid);
				if (!zhash_lookup(self->peers, uuid)) {
					char endpoint[256] = "";
					FILE *f = fopen(path, "r");
					if (f) {
						if (!fgets(endpoint, sizeof(endpoint), f)) endpoint[0] = 0;
						fclose(f);
					}
					endpoint[strcspn(endpoint, "\n")] = 0;
					if (is_local(endpoint)) peer_new(self, uuid, endpoint);
				}
			}
		}
		free(path);
	}
	closedir(dir);
	pthread_mutex_lock(&self->state_lock);
	zlist_t *known = zhash_keys(self->peers);
	pthread_mutex_unlock(&self->state_lock);
	for (char *uuid = zlist_first(known); uuid; uuid = zlist_next(known)) {
		if (!zlist_exists(seen, uuid)) peer_remove(self, (peer_t *) zhash_lookup(self->peers, uuid), true);
	}
	zlist_destroy(&known);
	zlist_destroy(&seen);
}

static int start(zyre_t *self) {
	if (self->router) return 0;
	self->dir = strdup(getenv("ZYRE_DISCOVERY_DIR") ? getenv("ZYRE_DISCOVERY_DIR") : "/tmp/zyre-discovery");
	if (zsys_dir_create("%s", self->dir)) goto fail;
	self->router = zsock_new(ZMQ_ROUTER);
	if (zsock_bind(self->router, "tcp://127.0.0.1:*") < 0) goto fail;
	self->endpoint = zsock_last_endpoint(self->router);
	self->file = zsys_sprintf("%s/%s", self->dir, self->uuid);
	char *tmp = zsys_sprintf("%s/.%s", self->dir, self->uuid);
	FILE *f = fopen(tmp, "w");
	int ok = f && fprintf(f, "%s\n", self->endpoint) > 0;
	if (f) fclose(f);
	ok = ok && rename(tmp, self->file) == 0;
	free(tmp);
	if (!ok) goto fail;
	zpoller_add(self->poller, self->router);
	scan(self);
	return 0;
fail:
	zsys_error("zyre %s: cannot start in %s", self->name, self->dir);
	zsock_destroy(&self->router);
	zstr_free(&self->endpoint);
	zstr_free(&self->file);
	zstr_free(&self->dir);
	return 1;
}

static void stop(zyre_t *self) {
	if (!self->router) return;
	unlink(self->file);
	pthread_mutex_lock(&self->state_lock);
	zlist_t *known = zhash_keys(self->peers);
	pthread_mutex_unlock(&self->state_lock);
	for (char *uuid = zlist_first(known); uuid; uuid = zlist_next(known)) {
		peer_t *peer = (peer_t *) zhash_lookup(self->peers, uuid);
		send_peer(peer, "BYE", NULL, NULL);
		peer_remove(self, peer, false);
	}
	zlist_destroy(&known);
	zpoller_remove(self->poller, self->router);
	zsock_destroy(&self->router);
	zstr_free(&self->endpoint);
	zstr_free(&self->file);
	zstr_free(&self->dir);
}

static void handle_router(zyre_t *self) {
	zmsg_t *msg = zmsg_recv(self->router);
	if (!msg) return;
	char *from = zmsg_popstr(msg), *cmd = zmsg_popstr(msg);
	peer_t *peer = from ? (peer_t *) zhash_lookup(self->peers, from) : NULL;
	if (cmd && streq(cmd, "HELLO")) {
		char *name = zmsg_popstr(msg), *endpoint = zmsg_popstr(msg);
		zframe_t *headers = zmsg_pop(msg);
		if (!peer && is_local(endpoint)) peer = peer_new(self, from, endpoint);
		if (peer && !peer->ready && name && headers) {
			pthread_mutex_lock(&self->state_lock);
			peer->name = name;
			name = NULL;
			peer->headers = zhash_unpack(headers);
			char *g;
			while ((g = zmsg_popstr(msg))) {
				zlist_append(peer->groups, g);
				free(g);
			}
			peer->ready = true;
			zmsg_t *enter = zmsg_new();
			zframe_t *packed = zhash_pack(peer->headers);
			zmsg_append(enter, &packed);
			zmsg_addstr(enter, peer->endpoint);
			emit(self, "ENTER", peer, NULL, enter);
			zmsg_destroy(&enter);
			for (g = zlist_first(peer->groups); g; g = zlist_next(peer->groups)) emit(self, "JOIN", peer, g, NULL);
			pthread_mutex_unlock(&self->state_lock);
		}
		free(name);
		free(endpoint);
		zframe_destroy(&headers);
	} else if (cmd && peer && peer->ready) {
		char *group = (streq(cmd, "JOIN") || streq(cmd, "LEAVE") || streq(cmd, "SHOUT")) ? zmsg_popstr(msg) : NULL;
		if (streq(cmd, "JOIN") && group && !zlist_exists(peer->groups, group)) {
			pthread_mutex_lock(&self->state_lock);
			zlist_append(peer->groups, group);
			pthread_mutex_unlock(&self->state_lock);
			emit(self, "JOIN", peer, group, NULL);
		} else if (streq(cmd, "LEAVE") && group && zlist_exists(peer->groups, group)) {
			pthread_mutex_lock(&self->state_lock);
			zlist_remove(peer->groups, group);
			pthread_mutex_unlock(&self->state_lock);
			emit(self, "LEAVE", peer, group, NULL);
		} else if (streq(cmd, "SHOUT") && group && zlist_exists(self->groups, group)) {
			emit(self, "SHOUT", peer, group, msg);
		} else if (streq(cmd, "WHISPER")) {
			emit(self, "WHISPER", peer, NULL, msg);
		} else if (streq(cmd, "BYE")) {
			peer_remove(self, peer, true);
		}
		free(group);
	}
	free(from);
	free(cmd);
	zmsg_destroy(&msg);
}

/* returns false on $TERM */
static bool handle_pipe(zyre_t *self, zsock_t *pipe) {
	zmsg_t *msg = zmsg_recv(pipe);
	if (!msg) return false;
	char *cmd = zmsg_popstr(msg), *arg = zmsg_popstr(msg);
	bool alive = cmd && !streq(cmd, "$TERM");
	if (!alive) {
		stop(self);
	} else if (streq(cmd, "START")) {
		zsock_signal(pipe, start(self));
	} else if (streq(cmd, "STOP")) {
		stop(self);
		zsock_signal(pipe, 0);
	} else if (arg) {
		bool join = streq(cmd, "JOIN"), leave = streq(cmd, "LEAVE");
		if ((join && !zlist_exists(self->groups, arg)) || (leave && zlist_exists(self->groups, arg))) {
			pthread_mutex_lock(&self->state_lock);
			if (join) zlist_append(self->groups, arg);
			else zlist_remove(self->groups, arg);
			pthread_mutex_unlock(&self->state_lock);
		} else if (join || leave) {
			join = leave = false;	/* no change, nothing to tell */
		}
		bool shout = streq(cmd, "SHOUT");
		pthread_mutex_lock(&self->state_lock);	/* callers walk the same table (zhash cursor) */
		/* a peer that has not said HELLO yet has had ours, so it takes a JOIN or LEAVE too */
		for (peer_t *peer = zhash_first(self->peers); peer; peer = zhash_next(self->peers)) {
			if (join || leave) send_peer(peer, cmd, arg, NULL);
			else if (shout && zlist_exists(peer->groups, arg)) send_peer(peer, cmd, arg, msg);
			else if (streq(cmd, "WHISPER") && streq(peer->uuid, arg)) send_peer(peer, cmd, NULL, msg);
		}
		pthread_mutex_unlock(&self->state_lock);
	}
	free(cmd);
	free(arg);
	zmsg_destroy(&msg);
	return alive;
}

static void node_actor(zsock_t *pipe, void *args) {
	zyre_t *self = (zyre_t *) args;
	self->poller = zpoller_new(pipe, NULL);
	zsock_signal(pipe, 0);
	int64_t next = zclock_mono();
	while (true) {
		int timeout = -1;
		if (self->router) {
			int64_t wait = next - zclock_mono();
			timeout = wait > 0 ? (int) wait : 0;
		}
		void *which = zpoller_wait(self->poller, timeout);
		if (which == pipe) {
			if (!handle_pipe(self, pipe)) break;
		} else if (which && which == self->router) {
			handle_router(self);
		} else if (zpoller_terminated(self->poller)) {
			stop(self);
			break;
		}
		if (self->router && zclock_mono() >= next) {
			scan(self);
			next = zclock_mono() + INTERVAL_MS;
		}
	}
	zpoller_destroy(&self->poller);
}

/*--------------------------------------------------------------------------------------------*/
/* caller side */

/* nodes not yet destroyed: at exit their actors stop (file removed, BYE sent) before czmq shuts down */
static zlist_t *live_nodes;
static pthread_mutex_t live_lock = PTHREAD_MUTEX_INITIALIZER;

static void stop_live_nodes(void) {
	pthread_mutex_lock(&live_lock);
	for (zyre_t *node = zlist_first(live_nodes); node; node = zlist_next(live_nodes)) {
		pthread_mutex_lock(&node->pipe_lock);
		zactor_destroy(&node->actor);
		pthread_mutex_unlock(&node->pipe_lock);
	}
	pthread_mutex_unlock(&live_lock);
}

static int send_cmd(zyre_t *self, const char *cmd, const char *arg, zmsg_t **content, bool wait) {
	zmsg_t *msg = content && *content ? *content : zmsg_new();
	if (content) *content = NULL;
	if (arg) zmsg_pushstr(msg, arg);
	zmsg_pushstr(msg, cmd);
	pthread_mutex_lock(&self->pipe_lock);
	int rc = self->actor ? zmsg_send(&msg, self->actor) : -1;
	if (rc == 0 && wait) rc = zsock_wait(self->actor);
	pthread_mutex_unlock(&self->pipe_lock);
	zmsg_destroy(&msg);
	return rc;
}

zyre_t *zyre_new(const char *name) {
	pthread_mutex_lock(&live_lock);
	if (!live_nodes) {
		zsys_init();	/* once, here: czmq's first init is not safe from two threads at once */
		live_nodes = zlist_new();
		atexit(stop_live_nodes);	/* after czmq's own atexit, so it runs first */
	}
	pthread_mutex_unlock(&live_lock);
	zyre_t *self = (zyre_t *) zmalloc(sizeof(zyre_t));
	zuuid_t *uuid = zuuid_new();
	strcpy(self->uuid, zuuid_str(uuid));
	zuuid_destroy(&uuid);
	self->name = name ? strdup(name) : strndup(self->uuid, 6);
	self->headers = zhash_new();
	zhash_autofree(self->headers);
	self->peers = zhash_new();
	self->groups = string_list();
	pthread_mutex_init(&self->pipe_lock, NULL);
	pthread_mutex_init(&self->state_lock, NULL);
	self->inbox = zsock_new_pair(NULL);
	zsock_bind(self->inbox, "inproc://zyre-%s", self->uuid);
	self->outbox = zsock_new_pair(NULL);
	zsock_set_sndhwm(self->outbox, 0);
	zsock_connect(self->outbox, "inproc://zyre-%s", self->uuid);
	self->actor = zactor_new(node_actor, self);
	pthread_mutex_lock(&live_lock);
	zlist_append(live_nodes, self);
	pthread_mutex_unlock(&live_lock);
	return self;
}

void zyre_destroy(zyre_t **self_p) {
	zyre_t *self = self_p ? *self_p : NULL;
	if (!self) return;
	pthread_mutex_lock(&live_lock);
	zlist_remove(live_nodes, self);
	pthread_mutex_unlock(&live_lock);
	zactor_destroy(&self->actor);
	zsock_destroy(&self->outbox);
	zsock_destroy(&self->inbox);
	zhash_destroy(&self->peers);	/* emptied by stop() */
	zhash_destroy(&self->headers);
	zlist_destroy(&self->groups);
	pthread_mutex_destroy(&self->pipe_lock);
	pthread_mutex_destroy(&self->state_lock);
	free(self->name);
	free(self);
	*self_p = NULL;
}

const char *zyre_uuid(zyre_t *self) { return self->uuid; }
const char *zyre_name(zyre_t *self) { return self->name; }

void zyre_set_header(zyre_t *self, const char *name, const char *format, ...) {
	va_list args;
	va_start(args, format);
	char *value = zsys_vprintf(format, args);
	va_end(args);
	pthread_mutex_lock(&self->state_lock);
	zhash_update(self->headers, name, value);
	pthread_mutex_unlock(&self->state_lock);
	free(value);
}

int zyre_start(zyre_t *self) { return send_cmd(self, "START", NULL, NULL, true); }
void zyre_stop(zyre_t *self) { send_cmd(self, "STOP", NULL, NULL, true); }
int zyre_join(zyre_t *self, const char *group) { return group ? send_cmd(self, "JOIN", group, NULL, false) : -1; }
int zyre_leave(zyre_t *self, const char *group) { return group ? send_cmd(self, "LEAVE", group, NULL, false) : -1; }

static int send_to(zyre_t *self, const char *cmd, const char *to, zmsg_t **msg_p) {
	if (!to) {
		zmsg_destroy(msg_p);
		return -1;
	}
	return send_cmd(self, cmd, to, msg_p, false);
}

int zyre_whisper(zyre_t *self, const char *peer, zmsg_t **msg_p) { return send_to(self, "WHISPER", peer, msg_p); }
int zyre_shout(zyre_t *self, const char *group, zmsg_t **msg_p) { return send_to(self, "SHOUT", group, msg_p); }

static zmsg_t *text_msg(const char *format, va_list args) {
	char *text = zsys_vprintf(format, args);
	zmsg_t *msg = zmsg_new();
	zmsg_addstr(msg, text);
	free(text);
	return msg;
}

int zyre_whispers(zyre_t *self, const char *peer, const char *format, ...) {
	va_list args;
	va_start(args, format);
	zmsg_t *msg = text_msg(format, args);
	va_end(args);
	return send_to(self, "WHISPER", peer, &msg);
}

int zyre_shouts(zyre_t *self, const char *group, const char *format, ...) {
	va_list args;
	va_start(args, format);
	zmsg_t *msg = text_msg(format, args);
	va_end(args);
	return send_to(self, "SHOUT", group, &msg);
}

zmsg_t *zyre_recv(zyre_t *self) { return zmsg_recv(self->inbox); }
zsock_t *zyre_socket(zyre_t *self) { return self->inbox; }

char *zyre_peer_address(zyre_t *self, const char *peer) {
	char *result = NULL;
	pthread_mutex_lock(&self->state_lock);
	peer_t *p = peer ? (peer_t *) zhash_lookup(self->peers, peer) : NULL;
	if (p && p->ready) result = strdup(p->endpoint);
	pthread_mutex_unlock(&self->state_lock);
	return result;
}

char *zyre_peer_header_value(zyre_t *self, const char *peer, const char *name) {
	char *result = NULL;
	pthread_mutex_lock(&self->state_lock);
	peer_t *p = peer ? (peer_t *) zhash_lookup(self->peers, peer) : NULL;
	const char *value = p && p->ready && name ? (const char *) zhash_lookup(p->headers, name) : NULL;
	if (value) result = strdup(value);
	pthread_mutex_unlock(&self->state_lock);
	return result;
}

/*--------------------------------------------------------------------------------------------*/
/* events */

struct _zyre_event_t {
	char *type, *peer_uuid, *peer_name, *group;
	zhash_t *headers;
	zmsg_t *msg;
};

zyre_event_t *zyre_event_new(zyre_t *node) {
	zmsg_t *msg = zyre_recv(node);
	if (!msg) return NULL;
	zyre_event_t *self = (zyre_event_t *) zmalloc(sizeof(zyre_event_t));
	self->type = zmsg_popstr(msg);
	self->peer_uuid = zmsg_popstr(msg);
	self->peer_name = zmsg_popstr(msg);
	const char *type = self->type ? self->type : "";
	if (streq(type, "ENTER")) {
		zframe_t *headers = zmsg_pop(msg);
		self->headers = headers ? zhash_unpack(headers) : NULL;
		zframe_destroy(&headers);
	} else if (streq(type, "JOIN") || streq(type, "LEAVE") || streq(type, "SHOUT")) {
		self->group = zmsg_popstr(msg);
	}
	if (streq(type, "SHOUT") || streq(type, "WHISPER")) {
		self->msg = msg;
		msg = NULL;
	}
	zmsg_destroy(&msg);
	return self;
}

void zyre_event_destroy(zyre_event_t **self_p) {
	zyre_event_t *self = self_p ? *self_p : NULL;
	if (!self) return;
	free(self->type);
	free(self->peer_uuid);
	free(self->peer_name);
	free(self->group);
	zhash_destroy(&self->headers);
	zmsg_destroy(&self->msg);
	free(self);
	*self_p = NULL;
}

const char *zyre_event_type(zyre_event_t *self) { return self->type; }
const char *zyre_event_peer_uuid(zyre_event_t *self) { return self->peer_uuid; }
const char *zyre_event_peer_name(zyre_event_t *self) { return self->peer_name; }
zhash_t *zyre_event_headers(zyre_event_t *self) { return self->headers; }
const char *zyre_event_group(zyre_event_t *self) { return self->group; }

zmsg_t *zyre_event_get_msg(zyre_event_t *self) {
	zmsg_t *msg = self->msg;
	self->msg = NULL;
	return msg;
}
