/*
 * libgplayer: the app's player, on FFmpeg.
 *
 * PlayerActivity: nativeInit makes the player of the activity; nativePlay(url) opens the url on a
 * player thread and reads it in real time (a file path, http:// or rtsp://), calling back
 * nativeCbOnPlay once it is open and nativeCbOnStop at the end of the stream, on nativeStop and
 * when the url can't be opened. The sound is decoded to 16-bit stereo PCM at the stream's rate and
 * queued for PlayerAudioTrack's nativeAudioGetData. Pictures are not decoded: the GL views'
 * natives are a plain renderer that clears its surface.
 *
 * Classes and method ids are taken on the Java thread that calls nativeInit; the player thread
 * attaches itself to the JVM as "gplayer" while it runs. nativeStop and nativeDeInit wait for the
 * player thread without holding a lock that a callback (or the audio thread) may need.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <GLES2/gl2.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <libavutil/opt.h>

/* -- audio queue, shared by the player thread and PlayerAudioTrack's thread ------------------ */

struct pcm { struct pcm *next; int size; unsigned char data[]; };

static pthread_mutex_t g_audio_lock = PTHREAD_MUTEX_INITIALIZER;
static struct pcm *g_audio_head, *g_audio_tail;
static int g_audio_active, g_audio_bytes;

#define AUDIO_QUEUE_MAX (2 * 48000 * 4)

static void audio_clear_locked(void)
{
	while (g_audio_head) {
		struct pcm *p = g_audio_head;
		g_audio_head = p->next;
		free(p);
	}
	g_audio_tail = NULL;
	g_audio_bytes = 0;
}

static void audio_clear(void)
{
	pthread_mutex_lock(&g_audio_lock);
	audio_clear_locked();
	pthread_mutex_unlock(&g_audio_lock);
}

static void audio_push(const unsigned char *data, int size)
{
	struct pcm *p = malloc(sizeof(struct pcm) + size);
	p->next = NULL;
	p->size = size;
	memcpy(p->data, data, size);
	pthread_mutex_lock(&g_audio_lock);
	if (!g_audio_active) {
		free(p);
	} else {
		/* nobody plays the queue fast enough: the oldest sound goes */
		while (g_audio_head && g_audio_bytes + size > AUDIO_QUEUE_MAX) {
			struct pcm *old = g_audio_head;
			g_audio_head = old->next;
			g_audio_bytes -= old->size;
			free(old);
		}
		if (!g_audio_head) g_audio_tail = NULL;
		if (g_audio_tail) g_audio_tail->next = p;
		else g_audio_head = p;
		g_audio_tail = p;
		g_audio_bytes += size;
	}
	pthread_mutex_unlock(&g_audio_lock);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioInit(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_audio_lock);
	audio_clear_locked();
	g_audio_active = 1;
	pthread_mutex_unlock(&g_audio_lock);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioDeInit(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_audio_lock);
	g_audio_active = 0;
	audio_clear_locked();
	pthread_mutex_unlock(&g_audio_lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioGetData(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_audio_lock);
	struct pcm *p = g_audio_head;
	if (p) {
		g_audio_head = p->next;
		if (!g_audio_head) g_audio_tail = NULL;
		g_audio_bytes -= p->size;
	}
	pthread_mutex_unlock(&g_audio_lock);
	if (!p)
		return NULL;
	jbyteArray out = (*env)->NewByteArray(env, p->size);
	(*env)->SetByteArrayRegion(env, out, 0, p->size, (jbyte *)p->data);
	free(p);
	return out;
}

/* -- the player ------------------------------------------------------------------------------ */

struct player {
	JavaVM *vm;
	jobject activity;
	jmethodID on_play, on_stop;

	pthread_t thread;
	int has_thread;
	pthread_mutex_t lock;
	char *url;

	volatile int abort, paused, seek_sec;
	volatile int video_w, video_h, video2_w, video2_h, rate, channels, duration;
	volatile double position;
};

static struct player *g_player;

static double now_sec(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int interrupted(void *opaque)
{
	return ((struct player *)opaque)->abort;
}

static void callback(JNIEnv *env, struct player *p, jmethodID method)
{
	(*env)->CallVoidMethod(env, p->activity, method);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Decodes an audio packet (NULL flushes) and queues its sound as 16-bit stereo PCM. */
static void decode_audio(AVCodecContext *dec, SwrContext *swr, AVPacket *pkt, AVFrame *frame)
{
	if (avcodec_send_packet(dec, pkt) < 0)
		return;
	while (avcodec_receive_frame(dec, frame) == 0) {
		int max = swr_get_out_samples(swr, frame->nb_samples);
		unsigned char *buf = malloc(max * 4 + 4);
		int n = swr_convert(swr, &buf, max, (const uint8_t **)frame->extended_data, frame->nb_samples);
		if (n > 0)
			audio_push(buf, n * 4);
		free(buf);
	}
}

static void *play_thread(void *arg)
{
	struct player *p = arg;
	JNIEnv *env;
	JavaVMAttachArgs attach = { JNI_VERSION_1_6, "gplayer", NULL };
	(*p->vm)->AttachCurrentThreadAsDaemon(p->vm, (void **)&env, &attach);

	AVFormatContext *fmt = avformat_alloc_context();
	AVCodecContext *dec = NULL;
	SwrContext *swr = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	fmt->interrupt_callback.callback = interrupted;
	fmt->interrupt_callback.opaque = p;
	AVDictionary *opts = NULL;
	av_dict_set(&opts, "timeout", "5000000", 0);

	if (avformat_open_input(&fmt, p->url, NULL, &opts) < 0) {
		fmt = NULL;
		goto end;
	}
	if (avformat_find_stream_info(fmt, NULL) < 0)
		goto end;

	int videos = 0, audio = -1;
	for (unsigned i = 0; i < fmt->nb_streams; i++) {
		AVCodecParameters *par = fmt->streams[i]->codecpar;
		if (par->codec_type == AVMEDIA_TYPE_VIDEO && videos < 2) {
			if (videos++ == 0) { p->video_w = par->width; p->video_h = par->height; }
			else { p->video2_w = par->width; p->video2_h = par->height; }
		} else if (par->codec_type == AVMEDIA_TYPE_AUDIO && audio < 0) {
			const AVCodec *codec = avcodec_find_decoder(par->codec_id);
			if (codec && par->sample_rate > 0) {
				dec = avcodec_alloc_context3(codec);
				avcodec_parameters_to_context(dec, par);
				if (dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
					av_channel_layout_default(&dec->ch_layout, dec->ch_layout.nb_channels ? dec->ch_layout.nb_channels : 2);
				AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
				if (avcodec_open2(dec, codec, NULL) == 0
						&& swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, dec->sample_rate,
								&dec->ch_layout, dec->sample_fmt, dec->sample_rate, 0, NULL) == 0
						&& swr_init(swr) == 0) {
					audio = i;
					p->rate = dec->sample_rate;
					p->channels = 2;
				}
			}
		}
	}
	p->duration = fmt->duration != AV_NOPTS_VALUE ? (int)(fmt->duration / AV_TIME_BASE) : 0;
	callback(env, p, p->on_play);

	double origin = 0, paused_at = 0;
	int synced = 0;
	while (!p->abort) {
		if (p->paused) {
			if (paused_at == 0) paused_at = now_sec();
			usleep(10000);
			continue;
		}
		if (paused_at != 0) {
			origin += now_sec() - paused_at;
			paused_at = 0;
		}
		int seek = p->seek_sec;
		if (seek >= 0) {
			p->seek_sec = -1;
			av_seek_frame(fmt, -1, (int64_t)seek * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD);
			if (dec) avcodec_flush_buffers(dec);
			audio_clear();
			synced = 0;
		}
		if (av_read_frame(fmt, pkt) < 0)
			break; /* the end of the stream, or an error */

		AVStream *st = fmt->streams[pkt->stream_index];
		int64_t ts = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
		if (ts != AV_NOPTS_VALUE) {
			double sec = (ts - (st->start_time != AV_NOPTS_VALUE ? st->start_time : 0)) * av_q2d(st->time_base);
			if (!synced) {
				origin = now_sec() - sec;
				synced = 1;
			}
			/* real time: the packet is due at origin + sec */
			while (!p->abort && !p->paused && p->seek_sec < 0 && now_sec() < origin + sec)
				usleep(5000);
			if (sec > p->position || seek >= 0)
				p->position = sec;
		}
		if (pkt->stream_index == audio && !p->abort)
			decode_audio(dec, swr, pkt, frame);
		av_packet_unref(pkt);
	}

end:
	av_dict_free(&opts);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	swr_free(&swr);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	callback(env, p, p->on_stop);
	(*p->vm)->DetachCurrentThread(p->vm);
	return NULL;
}

/* Ends the player thread, if any; the caller holds no lock that the thread's callbacks need. */
static void stop_thread(struct player *p)
{
	pthread_mutex_lock(&p->lock);
	int joinable = p->has_thread;
	pthread_t thread = p->thread;
	p->has_thread = 0;
	p->abort = 1;
	pthread_mutex_unlock(&p->lock);
	if (joinable && !pthread_equal(thread, pthread_self()))
		pthread_join(thread, NULL);
	else if (joinable)
		pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeInit(JNIEnv *env, jobject thiz)
{
	static pthread_once_t once = PTHREAD_ONCE_INIT;
	pthread_once(&once, (void (*)(void))avformat_network_init);
	struct player *p = calloc(1, sizeof(struct player));
	(*env)->GetJavaVM(env, &p->vm);
	p->activity = (*env)->NewGlobalRef(env, thiz);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	p->on_play = (*env)->GetMethodID(env, cls, "nativeCbOnPlay", "()V");
	p->on_stop = (*env)->GetMethodID(env, cls, "nativeCbOnStop", "()V");
	pthread_mutex_init(&p->lock, NULL);
	p->seek_sec = -1;
	g_player = p;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeDeInit(JNIEnv *env, jobject thiz)
{
	struct player *p = g_player;
	if (!p)
		return;
	g_player = NULL;
	stop_thread(p);
	(*env)->DeleteGlobalRef(env, p->activity);
	pthread_mutex_destroy(&p->lock);
	free(p->url);
	free(p);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePlay(JNIEnv *env, jobject thiz, jstring jurl)
{
	struct player *p = g_player;
	if (!p || !jurl)
		return;
	stop_thread(p);
	const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
	free(p->url);
	p->url = strdup(url);
	(*env)->ReleaseStringUTFChars(env, jurl, url);
	p->abort = p->paused = 0;
	p->seek_sec = -1;
	p->position = 0;
	p->video_w = p->video_h = p->video2_w = p->video2_h = p->rate = p->channels = p->duration = 0;
	audio_clear();
	pthread_mutex_lock(&p->lock);
	p->has_thread = pthread_create(&p->thread, NULL, play_thread, p) == 0;
	pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeStop(JNIEnv *env, jobject thiz)
{
	if (g_player) stop_thread(g_player);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePause(JNIEnv *env, jobject thiz)
{
	if (g_player) g_player->paused = 1;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeResume(JNIEnv *env, jobject thiz)
{
	if (g_player) g_player->paused = 0;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeSeek(JNIEnv *env, jobject thiz, jint sec)
{
	if (g_player) g_player->seek_sec = sec < 0 ? 0 : sec;
}

#define GETTER(name, expr) \
	JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_##name(JNIEnv *env, jobject thiz) \
	{ return g_player ? (jint)(expr) : 0; }

GETTER(nativeGetVideoWidth, g_player->video_w)
GETTER(nativeGetVideoHeight, g_player->video_h)
GETTER(nativeGetVideo2Width, g_player->video2_w)
GETTER(nativeGetVideo2Height, g_player->video2_h)
GETTER(nativeGetAudioSampleRate, g_player->rate)
GETTER(nativeGetAudioChannels, g_player->channels)
GETTER(nativeGetDuration, g_player->duration)
GETTER(nativeGetCurTime, g_player->position)

/* -- the GL views: a plain renderer that clears the surface of each view ----------------------- */

#define GL_VIEW(cls, prefix) \
	static int g_##prefix##_ready; \
	JNIEXPORT void JNICALL Java_com_landavia_winycam_##cls##_native##prefix##Init(JNIEnv *env, jobject thiz) \
	{ g_##prefix##_ready = 1; } \
	JNIEXPORT void JNICALL Java_com_landavia_winycam_##cls##_native##prefix##DeInit(JNIEnv *env, jobject thiz) \
	{ g_##prefix##_ready = 0; } \
	JNIEXPORT void JNICALL Java_com_landavia_winycam_##cls##_native##prefix##Size(JNIEnv *env, jobject thiz, jint w, jint h) \
	{ if (g_##prefix##_ready) glViewport(0, 0, w, h); } \
	JNIEXPORT void JNICALL Java_com_landavia_winycam_##cls##_native##prefix##Draw(JNIEnv *env, jobject thiz) \
	{ if (g_##prefix##_ready) { glClearColor(0, 0, 0, 1); glClear(GL_COLOR_BUFFER_BIT); } }

GL_VIEW(PlayerGL2SurfaceView, GL2View)
GL_VIEW(PlayerGL2SubSurfaceView, GL2SubView)
GL_VIEW(PlayerGLSurfaceView, GLView)
GL_VIEW(PlayerGLSubSurfaceView, GLSubView)

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerGL2SurfaceView_nativeGL2ViewCreate(JNIEnv *env, jobject thiz)
{
	glClearColor(0, 0, 0, 1);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerGL2SubSurfaceView_nativeGL2SubViewCreate(JNIEnv *env, jobject thiz)
{
	glClearColor(0, 0, 0, 1);
}
