// The page's side of the native bridge: it posts JSON to SofterLoopNative and reads the app's
// replies, web messages that carry __softerloop.
(function () {
  var tr = document.documentElement.lang === 'tr';
  var $ = function (id) { return document.getElementById(id); };
  var seq = 0;
  var newId = function (prefix) { seq += 1; return prefix + '-' + Date.now() + '-' + seq; };
  var log = function (line) { $('log').textContent = line + '\n' + $('log').textContent; };
  var send = function (message) {
    if (window.SofterLoopNative) SofterLoopNative.postMessage(JSON.stringify(message));
    else log(tr ? 'Uygulama köprüsü yok.' : 'No app bridge.');
  };

  var recordId = null;
  var chunks = [];

  var handlers = {
    languagePreference: function (m) { log((tr ? 'Dil: ' : 'Language: ') + (m.lang || '-')); },
    ttsVoices: function (m) {
      var select = $('voices');
      select.length = 1;
      m.voices.forEach(function (voice) {
        select.add(new Option(voice.name + ' (' + voice.lang + ')', voice.voiceURI));
      });
    },
    ttsEvent: function (m) { log('tts ' + m.event + (m.error ? ': ' + m.error : '')); },
    micPermissionResult: function (m) {
      $('micSettings').hidden = m.granted;
      if (m.granted) {
        recordId = newId('r');
        chunks = [];
        send({ type: 'micRecordStart', id: recordId });
      } else {
        log(tr ? 'Mikrofon izni verilmedi.' : 'Microphone permission was refused.');
      }
    },
    micRecordStarted: function (m) { log((tr ? 'Kayıt başladı, ' : 'Recording at ') + m.sampleRate + ' Hz'); },
    micRecordChunk: function (m) { if (m.id === recordId) chunks[m.index] = m.data; },
    micRecordComplete: function (m) {
      if (m.id !== recordId) return;
      var binary = atob(chunks.join(''));
      var bytes = new Uint8Array(binary.length);
      for (var i = 0; i < binary.length; i++) bytes[i] = binary.charCodeAt(i);
      $('playback').src = URL.createObjectURL(new Blob([bytes], { type: m.mimeType }));
      $('playback').hidden = false;
      log((tr ? 'Kayıt bitti: ' : 'Recorded ') + m.size + (tr ? ' bayt' : ' bytes'));
      recordId = null;
    },
    micRecordError: function (m) { log((tr ? 'Kayıt hatası: ' : 'Recording error: ') + m.error); recordId = null; },
    downloadResult: function (m) {
      log((m.ok ? (tr ? 'Kaydedildi: ' : 'Saved: ') : (tr ? 'Kaydedilemedi: ' : 'Not saved: '))
          + m.fileName + (m.error ? ' (' + m.error + ')' : ''));
    }
  };

  window.addEventListener('message', function (event) {
    var message;
    try { message = JSON.parse(event.data); } catch (e) { return; }
    if (message && message.__softerloop && handlers[message.type]) handlers[message.type](message);
  });

  $('speak').onclick = function () {
    send({ type: 'ttsSpeak', id: newId('u'), text: $('text').value, voiceURI: $('voices').value,
      lang: tr ? 'tr-TR' : 'en-US', rate: 1, pitch: 1, volume: 1 });
  };
  $('stopSpeech').onclick = function () { send({ type: 'ttsCancel' }); };
  $('record').onclick = function () { if (!recordId) send({ type: 'micPermission', id: newId('p') }); };
  $('stopRecord').onclick = function () { if (recordId) send({ type: 'micRecordStop', id: recordId }); };
  $('cancelRecord').onclick = function () {
    if (recordId) send({ type: 'micRecordCancel', id: recordId });
    recordId = null;
  };
  $('micSettings').onclick = function () { send({ type: 'micOpenSettings' }); };

  $('save').onclick = function () {
    var bytes = new TextEncoder().encode($('text').value);
    var size = 49152;
    var total = Math.ceil(bytes.length / size);
    var id = newId('d');
    send({ type: 'downloadStart', id: id, fileName: 'softerloop.txt', mimeType: 'text/plain; charset=utf-8',
      lang: tr ? 'tr' : 'en', size: bytes.length, totalChunks: total });
    for (var index = 0; index < total; index++) {
      var part = bytes.subarray(index * size, (index + 1) * size);
      var binary = '';
      for (var i = 0; i < part.length; i++) binary += String.fromCharCode(part[i]);
      send({ type: 'downloadChunk', id: id, index: index, data: btoa(binary) });
    }
    send({ type: 'downloadEnd', id: id });
  };
  $('copy').onclick = function () { send({ type: 'copyText', text: $('text').value }); };
  $('link').onclick = function () { send({ type: 'openExternal', url: 'https://example.org/' }); };
  $('file').onchange = function () {
    log((tr ? 'Seçilen: ' : 'Picked: ') + Array.prototype.map.call(this.files, function (f) { return f.name; }).join(', '));
  };

  var applyTheme = function (mode) {
    document.body.classList.toggle('dark', mode === 'dark');
    send({ type: 'theme', mode: mode, color: mode === 'dark' ? '#15191d' : '#fafcfd' });
  };
  Array.prototype.forEach.call(document.querySelectorAll('[data-theme]'), function (button) {
    button.onclick = function () { applyTheme(button.dataset.theme); };
  });

  var chooser = $('chooser');
  var closeChooser = function () {
    chooser.hidden = true;
    send({ type: 'backUiState', key: 'language', active: false });
  };
  window.__SOFTERLOOP_HANDLE_BACK__ = function () {
    if (chooser.hidden) return false;
    closeChooser();
    return true;
  };
  Array.prototype.forEach.call(document.querySelectorAll('[data-lang]'), function (button) {
    button.onclick = function () {
      var lang = button.dataset.lang;
      send({ type: 'language', lang: lang });
      if (!chooser.hidden) closeChooser();
      if ((lang === 'tr') !== tr) location.href = lang === 'tr' ? '/tr/' : '/';
    };
  });
  if (/[?&]chooseLanguage=1/.test(location.search)) {
    chooser.hidden = false;
    send({ type: 'backUiState', key: 'language', active: true });
  }

  applyTheme(matchMedia('(prefers-color-scheme: dark)').matches ? 'dark' : 'light');
  send({ type: 'languageGet' });
  send({ type: 'ttsGetVoices' });
})();
