/*
 * A stand-in for the desktop program that drives the app: a Zyre peer over czmq and the Zyre
 * stand-in (stubs/native/zyre), run by hand in a second terminal while the app runs (README).
 *
 * It joins "pupil-mobile-v3" and "default-time_sync-v1" and prints each attach and detach
 * message the app sends; it subscribes to each announced data endpoint and prints one line per
 * frame, and to each notify endpoint and prints every reply; it sends the commands of its command
 * line to the sensors' command endpoints; and it serves time sync: every second it shouts
 * [rate, port] in "default-time_sync-v1" and answers each "sync" on that TCP port with its clock
 * (this machine's monotonic clock, the app's time base, plus -o seconds) as a little-endian double
 * of seconds. It connects to loopback endpoints only.
 *
 * usage: peer [-n NAME] [-o OFFSET_SECS] [-t RUN_SECS] [COMMAND...]
 * COMMAND, sent in order, each once the sensor it names is attached:
 *   SENSOR:CONTROL=VALUE  set_control_value (VALUE is JSON; a bare word is sent as a string)
 *   SENSOR:refresh        refresh_controls
 *   +SECS                 wait before the next command
 * SENSOR is a sensor_type (hardware, video, audio, imu, key, location), a sensor_name or the
 * start of a sensor_uuid.
 */
#include <zyre.h>

#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define SENSORS_GROUP "pupil-mobile-v3"
#define TIME_GROUP "default-time_sync-v1"
#define MAX_SENSORS 32
#define MAX_LINKS 16
#define MAX_CLIENTS 8

typedef struct {
	char uuid[64], name[128], type[32], notify[128], command[128];
	zsock_t *sub;	/* data */
	double attached;
} sensor_t;

/* notify SUBs and command PUSHes: one socket an endpoint, which the sensors of a session share */
typedef struct {
	char endpoint[128];
	zsock_t *sock;
} link_t;

static sensor_t sensors[MAX_SENSORS];
static int nsensors;
static link_t notifies[MAX_LINKS], commands[MAX_LINKS];
static int nnotifies, ncommands;
static struct {
	int fd, pending;
	long answered;
} clients[MAX_CLIENTS];
static int nclients;

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* the string value of "key" in a flat JSON object ("" when absent) */
static char *json_str(const char *json, const char *key, char *out, size_t size) {
	char pattern[64];
	size_t n = 0;
	snprintf(pattern, sizeof pattern, "\"%s\":", key);
	const char *p = strstr(json, pattern);
	if (p && p[strlen(pattern)] == '"') {
		for (p += strlen(pattern) + 1; *p && (*p != '"') && (n + 1 < size); p++) {
			if ((*p == '\\') && p[1]) p++;
			out[n++] = *p;
		}
	}
	out[n] = 0;
	return out;
}

static bool loopback(const char *endpoint) {
	return !strncmp(endpoint, "tcp://127.", 10);
}

static zsock_t *link_get(link_t *links, int *n, const char *endpoint, int type) {
	for (int i = 0; i < *n; i++) {
		if (streq(links[i].endpoint, endpoint)) return links[i].sock;
	}
	if (*n == MAX_LINKS) return NULL;
	zsock_t *sock = type == ZMQ_SUB ? zsock_new_sub(endpoint, "") : zsock_new_push(endpoint);
	if (sock) {
		snprintf(links[*n].endpoint, sizeof links[*n].endpoint, "%s", endpoint);
		links[(*n)++].sock = sock;
	}
	return sock;
}

static sensor_t *find_sensor(const char *key) {
	for (int i = 0; i < nsensors; i++) {
		sensor_t *s = &sensors[i];
		if (!strcasecmp(s->type, key) || !strcasecmp(s->name, key) || !strncmp(s->uuid, key, strlen(key))) return s;
	}
	return NULL;
}

static sensor_t *sensor_of_uuid(const char *uuid) {
	for (int i = 0; i < nsensors; i++) {
		if (streq(sensors[i].uuid, uuid)) return &sensors[i];
	}
	return NULL;
}

static void detach(const char *uuid) {
	sensor_t *s = sensor_of_uuid(uuid);
	if (s) {
		zsock_destroy(&s->sub);
		*s = sensors[--nsensors];
	}
}

/* an attach or detach message from the app, whispered to this peer or shouted to the group */
static void on_sensor_message(const char *json) {
	char subject[32], uuid[64], endpoint[128];
	json_str(json, "subject", subject, sizeof subject);
	json_str(json, "sensor_uuid", uuid, sizeof uuid);
	if (streq(subject, "detach")) {
		printf("detach %s\n", json);
		detach(uuid);
		return;
	}
	if (!streq(subject, "attach")) return;
	printf("attach %s\n", json);
	detach(uuid);	/* an attach again replaces the sensor's endpoints */
	if (nsensors == MAX_SENSORS) return;
	sensor_t *s = &sensors[nsensors];
	memset(s, 0, sizeof *s);
	snprintf(s->uuid, sizeof s->uuid, "%s", uuid);
	json_str(json, "sensor_name", s->name, sizeof s->name);
	json_str(json, "sensor_type", s->type, sizeof s->type);
	json_str(json, "notify_endpoint", s->notify, sizeof s->notify);
	json_str(json, "command_endpoint", s->command, sizeof s->command);
	json_str(json, "data_endpoint", endpoint, sizeof endpoint);
	if ((*s->notify && !loopback(s->notify)) || (*s->command && !loopback(s->command))
		|| (*endpoint && !loopback(endpoint))) {
		printf("skipped %s: its endpoints are not on the loopback address\n", s->name);
		return;
	}
	if (*s->notify) link_get(notifies, &nnotifies, s->notify, ZMQ_SUB);
	if (*endpoint) s->sub = zsock_new_sub(endpoint, "");
	s->attached = now();
	nsensors++;
}

static int32_t i32(const byte *h, int at) {
	int32_t v;
	memcpy(&v, h + at, 4);
	return v;
}

static double f64(const byte *h, int at) {
	double v;
	memcpy(&v, h + at, 8);
	return v;
}

/* [topic][header][payload]; the sensors' headers differ in size (little-endian fields) */
static void print_frame(sensor_t *s, zmsg_t *msg) {
	zframe_t *header = NULL;
	if (zmsg_size(msg) == 3) {
		zmsg_first(msg);
		header = zmsg_next(msg);
	}
	if (!header) {
		printf("frame %s: %zu parts\n", s->name, zmsg_size(msg));
		return;
	}
	const byte *h = zframe_data(header);
	printf("frame %s:", s->name);
	switch (zframe_size(header)) {
	case 16: printf(" seq=%d ts=%.6f size=%d", i32(h, 0), f64(h, 4), i32(h, 12)); break;	/* key */
	case 20: printf(" seq=%d size=%d", i32(h, 8), i32(h, 12)); break;	/* imu */
	case 24: printf(" seq=%d ts=%.6f size=%d", i32(h, 4), f64(h, 8), i32(h, 16)); break;	/* location */
	case 28: printf(" seq=%d ts=%.6f size=%d", i32(h, 8), f64(h, 12), i32(h, 20)); break;	/* audio */
	case 32: printf(" type=%d %dx%d seq=%d ts=%.6f size=%d", i32(h, 0), i32(h, 4), i32(h, 8),	/* video */
		i32(h, 12), f64(h, 16), i32(h, 24)); break;
	default: printf(" header of %zu bytes", zframe_size(header));
	}
	printf(" payload=%zu\n", zframe_size(zmsg_last(msg)));
}

/* the JSON of one command argument, or NULL if it is malformed */
static char *command_json(const char *arg) {
	const char *colon = strchr(arg, ':');
	if (!colon) return NULL;
	if (streq(colon + 1, "refresh")) return strdup("{\"action\":\"refresh_controls\"}");
	const char *eq = strchr(colon, '=');
	if (!eq || (eq == colon + 1)) return NULL;
	const char *v = eq + 1;
	bool literal = (*v && strchr("-0123456789\"[{", *v)) || streq(v, "true") || streq(v, "false") || streq(v, "null");
	return zsys_sprintf("{\"action\":\"set_control_value\",\"control_id\":\"%.*s\",\"value\":%s%s%s}",
		(int) (eq - colon - 1), colon + 1, literal ? "" : "\"", v, literal ? "" : "\"");
}

/* sends the commands whose turn has come; returns the index of the next one */
static int run_commands(char **cmds, int n, int next, double *wait_until) {
	while ((next < n) && (now() >= *wait_until)) {
		const char *arg = cmds[next];
		if (*arg == '+') {
			*wait_until = now() + atof(arg + 1);
			next++;
			continue;
		}
		char key[128];
		snprintf(key, sizeof key, "%.*s", (int) (strchr(arg, ':') - arg), arg);
		sensor_t *s = find_sensor(key);
		/* wait for the sensor, and give its notify subscription time to connect */
		if (!s || (now() < s->attached + 0.5)) break;
		zsock_t *push = *s->command ? link_get(commands, &ncommands, s->command, ZMQ_PUSH) : NULL;
		char *json = command_json(arg);
		if (push) {
			zstr_sendx(push, s->uuid, json, NULL);
			printf("command %s %s\n", s->name, json);
		}
		zstr_free(&json);
		next++;
	}
	return next;
}

static int listen_clock(int *port) {
	struct sockaddr_in addr = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
	socklen_t len = sizeof addr;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if ((fd < 0) || bind(fd, (struct sockaddr *) &addr, len) || listen(fd, 4)
		|| getsockname(fd, (struct sockaddr *) &addr, &len)) {
		perror("time-sync server");
		exit(1);
	}
	*port = ntohs(addr.sin_port);
	return fd;
}

/* each 4-byte request ("sync") gets the clock as an 8-byte little-endian double */
static void serve_clock(int i, double offset) {
	char buf[256];
	ssize_t n = read(clients[i].fd, buf, sizeof buf);
	if (n <= 0) {
		printf("time-sync: client left after %ld syncs\n", clients[i].answered);
		close(clients[i].fd);
		clients[i] = clients[--nclients];
		return;
	}
	for (clients[i].pending += n; clients[i].pending >= 4; clients[i].pending -= 4) {
		double t = now() + offset;
		if (write(clients[i].fd, &t, 8) == 8) clients[i].answered++;
	}
}

int main(int argc, char **argv) {
	const char *name = "peer";
	double offset = 0, run_secs = 0;
	int opt;
	while ((opt = getopt(argc, argv, "n:o:t:")) != -1) {
		switch (opt) {
		case 'n': name = optarg; break;
		case 'o': offset = atof(optarg); break;
		case 't': run_secs = atof(optarg); break;
		default:
			fprintf(stderr, "usage: %s [-n NAME] [-o OFFSET_SECS] [-t RUN_SECS] [SENSOR:CONTROL=VALUE | SENSOR:refresh | +SECS]...\n", argv[0]);
			return 2;
		}
	}
	char **cmds = argv + optind;
	int ncmds = argc - optind, next = 0;
	for (int i = 0; i < ncmds; i++) {
		char *json = *cmds[i] == '+' ? NULL : command_json(cmds[i]);
		if ((*cmds[i] != '+') && !json) {
			fprintf(stderr, "bad command: %s\n", cmds[i]);
			return 2;
		}
		zstr_free(&json);
	}
	setvbuf(stdout, NULL, _IOLBF, 0);
	zsys_init();

	int port, listen_fd = listen_clock(&port);
	zyre_t *node = zyre_new(name);
	if (!node || zyre_start(node)) {
		fprintf(stderr, "zyre node failed to start\n");
		return 1;
	}
	zyre_join(node, SENSORS_GROUP);
	zyre_join(node, TIME_GROUP);
	printf("peer %s: time-sync server on port %d, clock offset %+.6f s\n", name, port, offset);

	const double start = now();
	double wait_until = 0, shouted = 0;
	while (!zsys_interrupted && ((run_secs <= 0) || (now() < start + run_secs))) {
		if (now() >= shouted + 1) {
			zmsg_t *m = zmsg_new();
			zmsg_addstr(m, "1.0");	/* rate */
			zmsg_addstrf(m, "%d", port);
			zyre_shout(node, TIME_GROUP, &m);
			shouted = now();
		}
		next = run_commands(cmds, ncmds, next, &wait_until);

		zmq_pollitem_t items[2 + MAX_CLIENTS + MAX_LINKS + MAX_SENSORS];
		int n = 0;
		items[n++] = (zmq_pollitem_t) {zsock_resolve(zyre_socket(node)), 0, ZMQ_POLLIN, 0};
		items[n++] = (zmq_pollitem_t) {NULL, listen_fd, ZMQ_POLLIN, 0};
		for (int i = 0; i < nclients; i++) items[n++] = (zmq_pollitem_t) {NULL, clients[i].fd, ZMQ_POLLIN, 0};
		for (int i = 0; i < nnotifies; i++) items[n++] = (zmq_pollitem_t) {zsock_resolve(notifies[i].sock), 0, ZMQ_POLLIN, 0};
		int first_sensor = n;
		for (int i = 0; i < nsensors; i++) {	/* a sensor without a data endpoint has no SUB */
			items[n++] = (zmq_pollitem_t) {sensors[i].sub ? zsock_resolve(sensors[i].sub) : NULL, -1, ZMQ_POLLIN, 0};
		}
		if (zmq_poll(items, n, 100) < 0) break;

		/* the client table may shrink while served, so it is walked from the end */
		int first_client = 2, first_notify = first_client + nclients;
		for (int i = nclients - 1; i >= 0; i--) {
			if (items[first_client + i].revents & ZMQ_POLLIN) serve_clock(i, offset);
		}
		for (int i = 0; i < nnotifies; i++) {
			if (!(items[first_notify + i].revents & ZMQ_POLLIN)) continue;
			char *uuid = NULL, *json = NULL;
			zstr_recvx(notifies[i].sock, &uuid, &json, NULL);
			sensor_t *s = uuid ? sensor_of_uuid(uuid) : NULL;
			printf("notify %s %s\n", s ? s->name : uuid, json ? json : "");
			zstr_free(&uuid);
			zstr_free(&json);
		}
		for (int i = 0; i < nsensors; i++) {
			if (!(items[first_sensor + i].revents & ZMQ_POLLIN)) continue;
			zmsg_t *msg = zmsg_recv(sensors[i].sub);
			if (msg) print_frame(&sensors[i], msg);
			zmsg_destroy(&msg);
		}
		if ((items[1].revents & ZMQ_POLLIN) && (nclients < MAX_CLIENTS)) {
			int fd = accept(listen_fd, NULL, NULL), on = 1;
			if (fd >= 0) {
				setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof on);
				clients[nclients].fd = fd;
				clients[nclients].pending = 0;
				clients[nclients++].answered = 0;
			}
		}
		/* last, as an attach or detach changes the sensor table */
		if (items[0].revents & ZMQ_POLLIN) {
			zyre_event_t *ev = zyre_event_new(node);
			if (!ev) continue;
			const char *type = zyre_event_type(ev);
			if (streq(type, "ENTER") || streq(type, "EXIT")) {
				printf("%s %s\n", streq(type, "ENTER") ? "enter" : "exit", zyre_event_peer_name(ev));
			} else if ((streq(type, "WHISPER") || (streq(type, "SHOUT") && streq(zyre_event_group(ev), SENSORS_GROUP)))) {
				zmsg_t *msg = zyre_event_get_msg(ev);
				char *json = msg ? zmsg_popstr(msg) : NULL;
				if (json) on_sensor_message(json);
				zstr_free(&json);
				zmsg_destroy(&msg);
			}
			zyre_event_destroy(&ev);
		}
	}
	for (int i = 0; i < nclients; i++) close(clients[i].fd);
	while (nsensors) detach(sensors[0].uuid);
	for (int i = 0; i < nnotifies; i++) zsock_destroy(&notifies[i].sock);
	for (int i = 0; i < ncommands; i++) zsock_destroy(&commands[i].sock);
	zyre_stop(node);
	zyre_destroy(&node);
	close(listen_fd);
	return 0;
}
