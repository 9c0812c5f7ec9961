// Seed data: the catalogue of games, foods and books (PurchaseItem), added or updated by iab_id.
const items = [
  { type: 'GAME', title: 'Tic Tac Toe', iab_id: 'game_tictactoe', is_free: true,
    extras: 'com.torlazo.qualitytime.call.games.tictactoe.TicTacToe', icon_url: 'http://127.0.0.1:1337/games/tictactoe.png' },
  { type: 'GAME', title: 'Chess', iab_id: 'game_chess', is_free: false,
    extras: 'com.torlazo.qualitytime.call.games.chess.ChessWrapper', icon_url: 'http://127.0.0.1:1337/games/chess.png' },
  { type: 'FOOD', title: 'Birthday Cake', iab_id: 'food_bday_cake', is_free: false },
  { type: 'BOOK', title: 'The Little Garden', iab_id: 'book_garden', is_free: true,
    url: 'http://127.0.0.1:1337/books/garden.zip', icon_url: 'http://127.0.0.1:1337/books/icon.png' },
  { type: 'BOOK', title: 'The Sea Voyage', iab_id: 'book_sea', is_free: false,
    url: 'http://127.0.0.1:1337/books/garden.zip', icon_url: 'http://127.0.0.1:1337/books/icon.png' },
];

module.exports = async function seed(Parse) {
  for (const fields of items) {
    const found = await new Parse.Query('PurchaseItem').equalTo('iab_id', fields.iab_id)
      .first({ useMasterKey: true });
    const item = found || new Parse.Object('PurchaseItem');
    await item.save(fields, { useMasterKey: true });
  }
};
